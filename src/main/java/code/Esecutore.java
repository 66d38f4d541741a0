/*
 * Accumulates motion deltas against a threshold, with both starting values read from stato.json.
 * Each aggiungiVal adds the delta and queues a cmd:1 to the sound output whenever the total is at
 * or above the threshold. The instance methods are synchronized, but the static soglia is outside
 * that lock, and setSoglia persists it to stato.json.
 */
package code;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
* accumula i valori dei sensori di movimento: raggiunta la soglia fa suonare l'allarme
*/
public class Esecutore {

  private Antifurto client;
  private Publisher publisher;
  private int valore;
  /**
   * Static, so every instance shares one threshold, and writes through setSoglia are not guarded
   * by the instance lock.
   */
  private static int soglia;

  public Esecutore(Antifurto client, Publisher publisher) throws IOException, JSONException {
    this.client = client;
    this.publisher = publisher;
    JSONObject stato = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/stato.json"));
    // Read at start-up, but this class writes back only soglia, so the in-memory total is not
    // saved here.
    valore = stato.getInt("valore");
    soglia = stato.getInt("soglia");
  }

  public synchronized void aggiungiVal(int delta) {
    valore += delta;
    // There is no latch: with soglia 20, 14+7=21 queues a command, and each later delta queues
    // another until reset.
    if(valore >= soglia){
      publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputSuono(), "{cmd:1}");
    }
  }

  public synchronized void reset() {
    valore = 0;
  }

  public synchronized int getValore() {
    return valore;
  }

  public static int getSoglia() {
    return soglia;
  }

  public static void setSoglia(int nuovaSoglia) throws IOException, JSONException {
    soglia = nuovaSoglia;
    JSONObject obj = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/stato.json"));
    obj.put("soglia", soglia);
    Helper.scriviFile(obj, "/home/debian/CONFIG/antifurto/res/stato.json");
  }
}
