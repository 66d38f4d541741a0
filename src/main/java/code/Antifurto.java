/*
 * Runs one alarm node. main reads the broker and topic tree from mqtt.json, and the switch, sound
 * output, alarm output and motion sensor names from zona.json. It then builds the Automa,
 * Publisher and Esecutore, connects, and starts the publisher thread. startClient opens a fresh
 * MqttClient, hands it to the callback along with the node, publisher, executor and automaton,
 * points the publisher at it, and subscribes the node's topics. mqttTree and the sensor list are
 * static, so every instance shares them, and Esecutore reads the tree through the static getter.
 */
package code;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* nodo antifurto: legge la configurazione, si connette al broker e avvia il publisher
*/
public class Antifurto {

  /**
   * Set once in main and used as the middle of every topic; a tree of casa/zona1 gives
   * rpc/casa/zona1/antifurto.
   */
  private static String mqttTree;
  /**
   * Static and only ever appended to, so duplicates are kept and a second call to main would add
   * the same names again.
   */
  private static ArrayList<String> sensori = new ArrayList<String>();
  private String broker;
  private String nomeInterruttoreAntifurto;
  private String nomeOutputSuono;
  private String nomeOutputAntifurto;
  private Automa automa;
  private MqttClient client;

  public static void main(String[] args) throws Exception {
    Antifurto antifurto = new Antifurto();
    JSONObject mqtt = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/mqtt.json"));
    antifurto.broker = mqtt.getString("broker");
    mqttTree = mqtt.getString("mqttTree");
    JSONObject zona = new JSONObject(Helper.leggiFile("/home/debian/CONFIG/antifurto/res/CONF/zona.json"));
    antifurto.nomeInterruttoreAntifurto = zona.getString("interruttore");
    antifurto.nomeOutputSuono = zona.getString("outputSuono");
    antifurto.nomeOutputAntifurto = zona.getString("nomeOutputAntifurto");
    JSONArray sensoriMovimento = zona.getJSONArray("sensoriMovimento");
    for(int i = 0; i < sensoriMovimento.length(); i++){
      // Sensors must be listed before startClient runs, because only names already in the list get
      // a subscription there.
      addSensore(sensoriMovimento.getString(i));
    }
    // Built before startClient because the callback created there receives this automa.
    antifurto.automa = new Automa();
    Publisher publisher = new Publisher();
    Esecutore esec = new Esecutore(antifurto, publisher);
    // The publisher thread starts only after startClient has set publisher.client; otherwise its
    // first publish would hit a null client.
    antifurto.startClient(esec, publisher);
    publisher.start();
  }

  /*
  * nuova connessione al broker con le sottoscrizioni ai topic del nodo
  * (usato anche da connectionLost per riconnettersi)
  */
  public void startClient(Esecutore esec, Publisher publisher) throws MqttException, JSONException {
    // A new generated id on each call lets a reconnect open a second session without clashing with
    // the old id; MemoryPersistence keeps in-flight QoS state only in memory.
    client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
    // The callback is registered before connect so that no message delivered right after connect
    // is lost.
    client.setCallback(new SubscribeCallback(this, publisher, esec, automa));
    client.connect();
    // Switches the publisher to the new connection; the field is volatile, so the running thread
    // sees the change.
    publisher.client = client;
    client.subscribe("to/all");
    client.subscribe("rpc/" + mqttTree + "/antifurto");
    client.subscribe("conf/" + mqttTree + "/antifurto");
    client.subscribe("conf/" + mqttTree + "/antifurto/sensore");
    client.subscribe("conf/" + mqttTree + "/antifurto/soglia");
    client.subscribe("to/" + mqttTree + "/antifurto/luceAntifurto");
    client.subscribe("from/" + mqttTree + "/gpio/" + nomeInterruttoreAntifurto);
    client.subscribe("from/" + mqttTree + "/gpio/" + nomeOutputSuono);
    client.subscribe("from/" + mqttTree + "/gpio/" + nomeOutputAntifurto);
    // Iterates the current shared list; a sensor added later needs its own addTopicToSubscribe
    // call to be heard.
    for(String sensore : sensori){
      client.subscribe("from/" + mqttTree + "/gpio/" + sensore);
    }
  }

  /**
   * Uses whatever client startClient opened last; called before startClient, client is still null.
   */
  public void addTopicToSubscribe(String topic) throws MqttException {
    client.subscribe(topic);
  }

  public void unsubscribeTopic(String topic) throws MqttException {
    client.unsubscribe(topic);
  }

  public static String getMqttTree() {
    return mqttTree;
  }

  /**
   * Returns the live shared list, not a copy, so callers can change what the next startClient
   * subscribes.
   */
  public static ArrayList<String> getSensori() {
    return sensori;
  }

  public static void addSensore(String sensore) {
    sensori.add(sensore);
  }

  public String getNomeInterruttoreAntifurto() {
    return nomeInterruttoreAntifurto;
  }

  public void setNomeInterruttoreAntifurto(String nomeInterruttoreAntifurto) {
    this.nomeInterruttoreAntifurto = nomeInterruttoreAntifurto;
  }

  public String getNomeOutputSuono() {
    return nomeOutputSuono;
  }

  public void setNomeOutputSuono(String nomeOutputSuono) {
    this.nomeOutputSuono = nomeOutputSuono;
  }

  public String getNomeOutputAntifurto() {
    return nomeOutputAntifurto;
  }

  public void setNomeOutputAntifurto(String nomeOutputAntifurto) {
    this.nomeOutputAntifurto = nomeOutputAntifurto;
  }
}
