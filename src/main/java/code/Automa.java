/*
 * Holds the node's numeric state, loaded from stato.json together with the per-sensor increments
 * from deltaSensoriMovimento.json. After every change it derives the switch and sound strings from
 * that number. changeStatoInterruttore and aggiornaStatoSuono set the number, re-derive the
 * strings and write the number back to disk. setStatoAutoma only sets the number, so the strings
 * stay stale until aggiornaInterruttoreESuono runs. Deltas added here live only in memory.
 */
package code;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
* stato del nodo: 0 off, 1 on (antifurto attivo), 2 allarme innescato
* interruttore e suono ("on"/"off") derivano dallo stato
*/
public class Automa {

  private int statoAutoma;
  private String statoInterruttore;
  private String statoSuono;
  private JSONObject deltaSensori;

  public Automa() throws IOException, JSONException {
    // A missing file or missing "stato" key makes the constructor throw, which aborts
    // Antifurto.main.
    statoAutoma = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/stato.json")).getInt("stato");
    deltaSensori = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/deltaSensoriMovimento.json"));
    aggiornaInterruttoreESuono();
  }

  public int getStatoAutoma() {
    return statoAutoma;
  }

  public void setStatoAutoma(int statoAutoma) {
    this.statoAutoma = statoAutoma;
  }

  public String getStatoInterruttore() {
    return statoInterruttore;
  }

  public String getStatoSuono() {
    return statoSuono;
  }

  public boolean getStatoInterrutoreTrueFalse() {
    return statoInterruttore.equals("on");
  }

  public boolean getStatoSuonoTrueFalse() {
    return statoSuono.equals("on");
  }

  public void aggiornaInterruttoreESuono() {
    // Mapping: 0 gives off/off, 1 gives on/off, 2 gives on/on, and any other value gives off/off.
    statoInterruttore = (statoAutoma == 1 || statoAutoma == 2) ? "on" : "off";
    statoSuono = (statoAutoma == 2) ? "on" : "off";
  }

  /*
  * antifurto attivo -> spento (anche il suono), spento -> attivo; lo stato viene salvato
  */
  public void changeStatoInterruttore() throws IOException, JSONException {
    // Any state with the switch on, including 2, drops to 0, so turning off also silences the
    // sound.
    statoAutoma = statoInterruttore.equals("on") ? 0 : 1;
    aggiornaInterruttoreESuono();
    salvaStato();
  }

  /*
  * stato del gpio: 1 "on", 0 "off"
  */
  public String converter(int statoGpio) {
    return statoGpio == 1 ? "on" : "off";
  }

  public void aggiornaStatoSuono(String nuovoStatoSuono) throws IOException, JSONException {
    if(nuovoStatoSuono.equals("on")){
      // "on" forces 2 even when the switch is off, so the derived switch string becomes "on" as
      // well.
      statoAutoma = 2;
    } else {
      // Falls back using the switch string from before this call: from 2, sound off leads to 1;
      // from 0 it stays 0.
      statoAutoma = statoInterruttore.equals("on") ? 1 : 0;
    }
    aggiornaInterruttoreESuono();
    salvaStato();
  }

  public int getDelta(String nomeLogico) {
    // getInt throws JSONException for a name that has no delta.
    return deltaSensori.getInt(nomeLogico);
  }

  public void addDeltaSensori(String nomeLogico, int delta) {
    deltaSensori.put(nomeLogico, delta);
  }

  /*
  * solo la chiave "stato" cambia in stato.json, le altre restano
  */
  private void salvaStato() throws IOException, JSONException {
    // Re-reads the file so the other keys in stato.json, such as the valore and soglia that
    // Esecutore reads, survive the write.
    JSONObject obj = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/stato.json"));
    obj.put("stato", statoAutoma);
    Helper.scriviFile(obj, "/home/debian/CONFIG/antifurto/res/stato.json");
  }
}
