/*
 * Handles every MQTT message the alarm node receives and turns it into changes of state and
 * outgoing messages. messageArrived routes each topic to a handler. Handlers read and change the
 * state held by Automa and Esecutore, queue replies and GPIO commands through
 * publisher.aggiungiComando, and rewrite JSON files under /home/debian/CONFIG/antifurto/res. Some
 * changes span two messages: a command is sent to an output GPIO, and the change completes only
 * when that GPIO's event comes back, tracked by contatore and the two pending-name fields.
 */
package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Callback relativa al subscribe al topic -> contiene la logica "operativa" del nodo
* trattamento degli eventi che vanno a scatenare reazioni a program
*/
public class SubscribeCallback implements MqttCallback {

  private Antifurto client;
  private Publisher publisher;
  private Esecutore esec;
  private Automa automa;
  /**
   * Number of commands sent to the alarm output whose answering event has not arrived yet. It is
   * raised in handleStateMsgFromInterruttore and lowered in handleLuceAntifurto, and both methods
   * are synchronized on this object.
   */
  private int contatore = 0;
  /**
   * Sound-output name waiting to be applied. It is set only while the alarm is triggered and
   * cleared by newConfigNomeOutputSuono. While it is non-null, sendResponseConf sends nothing.
   */
  private String newSuonoConf = null;
  /**
   * Alarm-output name waiting to be applied, set while the automaton is in state 1 or 2. It
   * follows the same rules as newSuonoConf.
   */
  private String newNomeOutputAntifurtoConf = null;

  public SubscribeCallback(Antifurto client, Publisher publisher, Esecutore esec, Automa automa) {
    this.client = client;
    this.publisher = publisher;
    this.esec = esec;
    this.automa = automa;
  }
  /*
  * metodo eseguito in caso di crash di connessione tra nodo e broker
  * un nuovo tentativo di referenziare il server viene fatto se è passato meno di 10 minuti
  */
  public void connectionLost(Throwable cause) {
    // Start of the retry window. diff is therefore 0 on entry and grows only as failed attempts go
    // by.
    Date now = new Date();
    long diff = Math.abs(new Date().getTime() - now.getTime());
    boolean again = true;
    // Calls startClient again after each failure, with no pause, until one call succeeds or 600000
    // ms (10 minutes) have gone by since the connection was lost.
    while(again && diff < 600000){
      try {
        client.startClient(esec, publisher);
        again = false;
      } catch (MqttException | JSONException e) {
        diff = Math.abs(new Date().getTime() - now.getTime());
      }
    }
    // Only a window that ran out can reach 600000 here, because a success leaves diff at the value
    // from the last failure. The process then ends with status 1.
    if (diff >= 600000) {
      System.out.println("Tentativo di riconnessione fallito");
      System.exit(1);
    }
  }

  public void deliveryComplete(IMqttDeliveryToken token) {
  }
  /*
  * metodo eseguito all'arrivo di nuovi messaggi MQTT sui topic a cui facciamo subscribe
  */
  public void messageArrived(String topic, MqttMessage message) throws JSONException, IOException {
    // The broadcast topic is matched against the raw payload strings before any JSON parsing. For
    // this reason its requests do not need to be valid JSON.
    if(topic.equals("to/all")){
      /*
      * il broker manda una richiesta per il info status/description
      */
      System.out.println("MESSAGGIO MQTT = " + message.toString());
      if(message.toString().equals("{request:description}")){
        this.sendMyState("from/"+Antifurto.getMqttTree()+"/antifurto/description");
      }
      if(message.toString().equals("{request:status}")){
        this.sendMyStateToAll("from/"+Antifurto.getMqttTree()+"/antifurto");
      }
      return;
    }

    // Every topic below needs a JSON object as its payload. A payload that does not parse throws
    // JSONException out of this method.
    JSONObject payload = new JSONObject(message.toString());
    // configura un sensore alla volta
    if(topic.equals("conf/"+Antifurto.getMqttTree()+"/antifurto/sensore")){
      if(payload.has("in") && payload.has("delta")){
        handleConfSensoreMovimento(payload);
      }
      return;
    }

    if(topic.equals("conf/" + Antifurto.getMqttTree() + "/antifurto")){
      this.handleNewConfig(payload);
      return;
    }

    if(topic.equals("to/"+Antifurto.getMqttTree()+"/antifurto/luceAntifurto")){
      if(payload.has("request")){
        this.sendOutAntifurto();
      }
      return;
    }

    if(topic.equals("conf/"+Antifurto.getMqttTree()+"/antifurto/soglia")){
      if(payload.has("soglia")){
        this.handleSetSoglia(payload);
      }
      return;
    }

    if(topic.equals("rpc/" + Antifurto.getMqttTree() + "/antifurto")){
      if(message.toString().equals("{\"request\":\"description\"}")){
        this.sendMyState("from/"+Antifurto.getMqttTree()+"/antifurto");
      }
      return;
    }

    // Topic of the current sound output. A "status" field is used directly. An "event" field
    // either finishes a pending output rename or is used as the new value. After a rename val
    // stays -1, so handleStateMsgFromOutputSuono ignores that event.
    if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputSuono())){
      int val = -1;
      if(payload.has("status")){
        val = payload.getInt("status");
      } else {
        if (payload.has("event")) {
            if (newSuonoConf != null) {
                try {
                    this.newConfigNomeOutputSuono(newSuonoConf);
                    this.sendResponseConf();
                } catch (MqttException e) {
                    this.sendErrorConf(e);
                }
            } else {
                val = payload.getInt("event");
            }
        }
      }

      this.handleStateMsgFromOutputSuono(val);
      return;
    }

    // Topic of the current alarm output. An event that arrives while a rename is pending completes
    // the rename and does not toggle the switch. Otherwise the event is the answer to a switch
    // command.
    if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputAntifurto())){
        if (payload.has("event")) {
            if (newNomeOutputAntifurtoConf != null) {
                try {
                    this.newConfigNomeOutputAntifurto(newNomeOutputAntifurtoConf);
                    this.sendResponseConf();
                } catch (MqttException e) {
                    this.sendErrorConf(e);
                }
            } else {
                this.handleLuceAntifurto();
            }
        }

      if(payload.has("status")){
        this.setConsistentStatus(payload);
      }

      return;
    }
    // Only rising events (event == 1) reach the switch and the sensors. These topics are checked
    // after the two output topics, so a GPIO with an output's name never gets here.
    if(payload.has("event") && payload.getInt("event") == 1){
      if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeInterruttoreAntifurto())){
        this.handleStateMsgFromInterruttore();
      } else {
        /*
        * i topic dei sensori di movimento hanno nomi che iniziano con "IN"
        */
        if(topic.startsWith("from/"+Antifurto.getMqttTree()+"/gpio/"+"IN")){
          // arr[4] is the fifth segment of the topic. It is the GPIO name only when the tree adds
          // exactly two segments, for example "from/x/y/gpio/IN3" gives "IN3".
          String arr[] = topic.split("/");
          String nomeLogico = arr[4];
          this.handleMovimento(nomeLogico);
        }
      }
    }
  }

  /*
  * metodo eseguito all'arrivo di un messaggio sul TOPIC relativo all'azionamento dell'interruttore
  */
  private synchronized void handleStateMsgFromInterruttore(){
    /*
    * contatore tiene conto dei comandi inviati all'output dell'antifurto
    * di cui si attende ancora l'evento di risposta
    */
    if(automa.getStatoInterruttore().equals("on")){
      // Asks the alarm output for the opposite of the current switch state. The switch state
      // itself changes only when the output's event comes back to handleLuceAntifurto.
      publisher.aggiungiComando("to/"+Antifurto.getMqttTree() + "/gpio/"+client.getNomeOutputAntifurto(), "{cmd:0}");
    } else {
      publisher.aggiungiComando("to/"+Antifurto.getMqttTree() + "/gpio/"+client.getNomeOutputAntifurto(), "{cmd:1}");
    }
    contatore ++;
  }

  /*
  * public event LuceAntifurto {
  *   bool event
  * }
  */
  private synchronized void handleLuceAntifurto() throws JSONException{
    // An event that would take the counter below zero answers no command sent by this node. It is
    // dropped and the counter is set back to 0. Example: with contatore 1 the first event toggles
    // the switch and a second one is ignored.
    contatore --;
    if(contatore < 0){
      contatore = 0;
      return;
    }
    try {
      JSONObject temp = new JSONObject();
      // Switching to off silences the sound output, clears the accumulated value and publishes the
      // cleared value. Both cases then publish the new switch state.
      automa.changeStatoInterruttore();
      if(automa.getStatoInterruttore().equals("off")){
        /*
        * devo spegnere il suono nel caso sia attivo quando antifurto si disattiva
        */
        publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputSuono(),"{cmd:0}");

        /*
        * cancello tutti i valori dei sensori
        */
        esec.reset();
        // questo invio per notificare agli eventuali gruppi/supervisor di aggiornare la nuova quantità di valore accumulato
        temp.put("event", esec.getValore());
        publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/valore",temp.toString());
      }

      // Reuses temp. put replaces the "event" written above, so the second message carries only
      // the switch state.
      temp.put("event",automa.getStatoInterrutoreTrueFalse());
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/antifurto",temp.toString());

    } catch (IOException e) {
        // An IOException from any call in the try is published as an error on the switch topic.
        JSONObject temp = new JSONObject();
        temp.put("error", e.getMessage());
        publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/antifurto",temp.toString());
    }
  }

  /*
  * 0 off, 1 on, 2 allarme innescato
  * public event Allarme = {
  *   bool event
  * }
  */
  private synchronized void handleStateMsgFromOutputSuono(int newStatoGpio) throws JSONException, IOException{
    // -1 means the message had no usable value. Otherwise the GPIO value is turned into an
    // automaton state by converter.
    if(newStatoGpio != -1){
      String newStatoAutomaDerivedByOutput = automa.converter(newStatoGpio);
      // Publishes only on a real change of sound state, so repeated status reports of the same
      // value are silent.
      if(!newStatoAutomaDerivedByOutput.equals(automa.getStatoSuono())){
        automa.aggiornaStatoSuono(newStatoAutomaDerivedByOutput);
        JSONObject temp = new JSONObject();
        temp.put("event", automa.getStatoSuonoTrueFalse());
        /*
        * notifico lo stato dell'allarme
        */
        publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/allarme",temp.toString());
        /*
        * notifico il valore manifestato nel caso sia appena scattato l'allarme
        */
        temp.put("event", esec.getValore());
        // Sends the accumulated value next to the alarm state so listeners see the value that
        // triggered the alarm.
        publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/valore",temp.toString());
      }
    }
  }

  /*
  * public event Movimento = {
  *   bool event
  * }
  */
  private void handleMovimento(String nomeLogico){
    // Movement counts only while the switch is on. The sensor's delta, looked up by its GPIO name,
    // is added to Esecutore's total.
    if(automa.getStatoInterruttore().equals("on")){
      esec.aggiungiVal(automa.getDelta(nomeLogico));
    }
  }

  /*
  * handler della configurazione di un sensore di movimento: delta + nome del gpio associato,
  * salvati nei file .json e aggiunti alla sottoscrizione
  */
  private void handleConfSensoreMovimento(JSONObject obj) throws JSONException{
    // Runs in order: delta file, zone file, in-memory lists, then subscription. An exception part
    // way leaves the earlier writes in place and publishes an error.
    try {
      JSONObject mapping = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/deltaSensoriMovimento.json"));
      // Upper-casing keeps the name on the "IN…" prefix that messageArrived uses to spot sensor
      // topics.
      String in = obj.getString("in").toUpperCase();
      int delta = obj.getInt("delta");

      // A name sent again overwrites its delta here but is appended to sensoriMovimento once more.
      mapping.put(in,delta);
      Helper.scriviFile(mapping, "/home/debian/CONFIG/antifurto/res/CONF/deltaSensoriMovimento.json");

      JSONObject json = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/zona.json"));
      json.getJSONArray("sensoriMovimento").put(in);
      Helper.scriviFile(json, "/home/debian/CONFIG/antifurto/res/CONF/zona.json");

      Antifurto.addSensore(in);
      automa.addDeltaSensori(in, delta);
      client.addTopicToSubscribe("from/" + Antifurto.getMqttTree() + "/gpio/" + in);
      // On success the request payload is echoed back unchanged as confirmation.
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/sensore",obj.toString());
    } catch (IOException | MqttException e) {
      JSONObject temp = new JSONObject();
      temp.put("error", e.getMessage());
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/sensore",temp.toString());
    }
  }

  /*
  * handler per tarare la soglia comune a tutti i sensori di movimento
  */
  private void handleSetSoglia(JSONObject obj) throws JSONException{
    try {
      // The reply reads the threshold back from Esecutore rather than copying the request value.
      Esecutore.setSoglia(obj.getInt("soglia"));
      // rispondo solo con soglia:valore
      JSONObject tmpObj = new JSONObject();
      tmpObj.put("soglia", Esecutore.getSoglia());
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/soglia",tmpObj.toString());
    } catch (IOException e) {
      JSONObject tmpObj = new JSONObject();
      tmpObj.put("error", e.getMessage());
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/soglia",tmpObj.toString());
    }
  }

  /*
  * invia sul topic indicato la descrizione completa dello stato del nodo
  */
  private void sendMyState(String topic) throws JSONException{
    // Full description of the node: state, GPIO names, sensors, threshold, alarm flag, accumulated
    // value and switch flag.
    JSONObject management = new JSONObject();
    management.put("stato",automa.getStatoAutoma());
    management.put("interruttore", client.getNomeInterruttoreAntifurto());
    management.put("sensori-movimento", Antifurto.getSensori());
    management.put("output-suono", client.getNomeOutputSuono());
    management.put("output-antifurto", client.getNomeOutputAntifurto());
    management.put("soglia", Esecutore.getSoglia());
    management.put("allarme", automa.getStatoSuonoTrueFalse());
    management.put("valore-attuale", esec.getValore());
    management.put("antifurto", automa.getStatoInterrutoreTrueFalse());
    publisher.aggiungiComando(topic, management.toString());
  }

  /*
  * allinea lo stato dell'automa allo status riportato dal gpio dell'output antifurto
  * gpio status: 0 off, 1 on
  */
  private void setConsistentStatus(JSONObject obj) throws JSONException, IOException {
    int s = obj.getInt("status");
    JSONObject output = new JSONObject();

    // Acts only when the GPIO status disagrees with the switch state. Status 0 with the switch on
    // moves the automaton to 0 and clears the value. Status 1 with the switch off moves it to 1.
    if(s == 0 && automa.getStatoInterruttore().equals("on")){
      // spegni sistema, reset valori ecc...
      automa.setStatoAutoma(0);
      automa.aggiornaInterruttoreESuono();
      esec.reset();
      output.put("event",automa.getStatoInterrutoreTrueFalse());
    }

    if(s == 1 && automa.getStatoInterruttore().equals("off")){
      // sono spento quindi voglio accendere
      automa.setStatoAutoma(1);
      automa.aggiornaInterruttoreESuono();
      output.put("event",automa.getStatoInterrutoreTrueFalse());
    }

    // "event" is present only if one of the two branches ran. Only then are the new state and
    // value written to stato.json and published.
    if(output.has("event")){
      JSONObject writeObj = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/stato.json"));
      writeObj.put("stato", automa.getStatoAutoma());
      writeObj.put("valore", esec.getValore());
      Helper.scriviFile(writeObj, "/home/debian/CONFIG/antifurto/res/stato.json");
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/antifurto",output.toString());
    }
  }

  /*
  * richiesta di attivazione dello scenario luceAntifurto
  */
  public void sendOutAntifurto() throws JSONException{
    JSONObject tmpobj = new JSONObject();
    // The scenario request names the current alarm output GPIO.
    tmpobj.put("attiva-scenari", client.getNomeOutputAntifurto());
    publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/scenari/luceAntifurto",tmpobj.toString());
  }

  private void sendMyStateToAll(String topic) throws JSONException {
    JSONObject json = new JSONObject();
    // Status reply carries only the numeric automaton state, unlike sendMyState.
    json.put("status", automa.getStatoAutoma());
    publisher.aggiungiComando(topic, json.toString());
  }

  private void handleNewConfig(JSONObject payload) throws JSONException{
    try {
      // A switch rename takes effect at once: the old GPIO topic is dropped before the new name is
      // stored and subscribed.
      if(payload.has("interruttore")){
        client.unsubscribeTopic("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeInterruttoreAntifurto());
        String tmpNomeInterruttore = payload.getString("interruttore");
        client.setNomeInterruttoreAntifurto(tmpNomeInterruttore);
        client.addTopicToSubscribe("from/" + Antifurto.getMqttTree() + "/gpio/" + tmpNomeInterruttore);
      }
      if(payload.has("outputSuono")){
        // While the alarm is triggered (state 2), the old sound output is first turned off and the
        // new name is kept as pending. It is applied when that output's event arrives in
        // messageArrived.
        if (automa.getStatoAutoma() == 2) {
            publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputSuono(),"{cmd:0}");
            newSuonoConf = payload.getString("outputSuono");
        } else {
            this.newConfigNomeOutputSuono(payload.getString("outputSuono"));
        }
      }
      if(payload.has("nomeOutputAntifurto")){
          // States 1 and 2 mean the alarm output is on. That output is turned off first and the
          // rename is deferred the same way.
          if (automa.getStatoAutoma() == 1 || automa.getStatoAutoma() == 2) {
              publisher.aggiungiComando("to/"+Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputAntifurto(), "{cmd:0}");
              newNomeOutputAntifurtoConf = payload.getString("nomeOutputAntifurto");
          } else {
            this.newConfigNomeOutputAntifurto(payload.getString("nomeOutputAntifurto"));
          }
      }
      // Publishes the new configuration only if nothing was deferred. Otherwise the deferred apply
      // sends the reply later.
      this.sendResponseConf();
    } catch (MqttException | IOException e) {
        this.sendErrorConf(e);
    }
  }
    
  /**
   * Moves the subscription from the old alarm-output topic to the new one and clears the pending
   * name. It then drives the new output on for states 1 and 2 and off otherwise, matching the
   * automaton.
   */
  private void newConfigNomeOutputAntifurto(String nomeOutputAntifurto) throws MqttException, JSONException {
    client.unsubscribeTopic("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputAntifurto());
    client.setNomeOutputAntifurto(nomeOutputAntifurto);
    client.addTopicToSubscribe("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputAntifurto);
    newNomeOutputAntifurtoConf = null;
    String tempCmd = "{cmd:0}";
    if(automa.getStatoAutoma() == 1 || automa.getStatoAutoma() == 2){
        tempCmd = "{cmd:1}";
    }
    // client.getNomeOutputAntifurto() now returns the new name, so the command goes to the new
    // GPIO.
    publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputAntifurto(), tempCmd);
  }

  private void newConfigNomeOutputSuono(String nomeOutputSuono) throws MqttException, JSONException {
    // altra sottoscrizione al nuovo nome logico dell'ouput del suono
    client.unsubscribeTopic("from/" + Antifurto.getMqttTree() + "/gpio/" + client.getNomeOutputSuono());
    client.setNomeOutputSuono(nomeOutputSuono);
    client.addTopicToSubscribe("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputSuono);
    // Clearing the pending name here lets sendResponseConf publish once the other rename is not
    // pending either.
    newSuonoConf = null;
    /*
    * il nuovo output del suono viene acceso solo se l'allarme è innescato
    */
    String tempCmd = "{cmd:0}";
    if(automa.getStatoAutoma() == 2){
        tempCmd = "{cmd:1}";
    }
    publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputSuono(), tempCmd);
  }

  private void sendResponseConf() throws JSONException, IOException {
    // While either rename is pending, nothing is written or published.
    if (newNomeOutputAntifurtoConf == null && newSuonoConf == null) {
        JSONObject out = new JSONObject();
        out.put("interruttore", client.getNomeInterruttoreAntifurto());
        out.put("outputSuono", client.getNomeOutputSuono());
        out.put("nomeOutputAntifurto", client.getNomeOutputAntifurto());
        // The sensor list is read back from zona.json so that rewriting the file keeps it. It is
        // removed again before publishing, so the reply carries only the three GPIO names.
        JSONObject temp = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/zona.json"));
        out.put("sensoriMovimento", temp.get("sensoriMovimento"));
        Helper.scriviFile(out, "/home/debian/CONFIG/antifurto/res/CONF/zona.json");
        out.remove("sensoriMovimento");
        publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto",out.toString());
    }
  }

  /**
   * Configuration failures are reported on the same topic as successful configuration replies,
   * under an "error" key.
   */
  private void sendErrorConf(Exception e) throws JSONException {
      JSONObject out = new JSONObject();
      out.put("error", e.getMessage());
      publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto",out.toString());
  }

}
