/*
 * Integration test. It copies the config from res/ into the node's directory, starts the node once
 * through Antifurto.main, and drives it from a second client on localhost:1883 that plays both
 * gpio node and supervisor. Every message on from/# and to/# goes into one queue. attendi consumes
 * that queue until a message matches, and porta forces a known state through status messages on
 * OUT2. All tests share one running node and its files, so each test first sets the state it
 * depends on. installaRes also runs after the class to restore the files.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
* il nodo avviato da Antifurto.main e un client di prova che fa da nodo gpio e da supervisor,
* sul broker di localhost:1883
*/
public class AntifurtoTest {

  /**
   * Must match the paths hard-coded in Antifurto, Automa and Esecutore.
   */
  private static final String RES = "/home/debian/CONFIG/antifurto/res/";
  /**
   * These topics assume res/CONF/mqtt.json sets the tree to casa/zona1.
   */
  private static final String GPIO = "from/casa/zona1/gpio/";
  private static final String CMD = "to/casa/zona1/gpio/";
  private static final String NODO = "from/casa/zona1/antifurto";
  private static final String CONF = "conf/casa/zona1/antifurto";
  private static MqttClient prova;
  /**
   * Filled from the paho delivery thread and drained by the test thread.
   */
  private static LinkedBlockingQueue<String[]> ricevuti = new LinkedBlockingQueue<String[]>();
  private static String saltati;

  @BeforeClass
  public static void avvia() throws Exception {
    // Must run before main, which reads these files as it starts.
    installaRes();
    Antifurto.main(new String[0]);
    prova = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
    prova.connect();
    // m.toString() yields the payload text, which attendi later parses as JSON.
    IMqttMessageListener l = (topic, m) -> ricevuti.add(new String[] {topic, m.toString()});
    prova.subscribe("from/#", l);
    prova.subscribe("to/#", l);
  }

  @AfterClass
  public static void installaRes() throws Exception {
    Files.createDirectories(Paths.get(RES + "CONF"));
    for(String f : new String[] {"CONF/mqtt.json", "CONF/zona.json", "CONF/deltaSensoriMovimento.json", "stato.json"}){
      Files.copy(Paths.get("res/" + f), Paths.get(RES + f), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void pubblica(String topic, String messaggio) throws Exception {
    // QoS 1 and not retained, so old commands are not replayed to later subscribers.
    prova.publish(topic, messaggio.getBytes(), 1, false);
  }

  /*
  * attende sul topic un messaggio con le chiavi e i valori di atteso; gli altri finiscono in saltati
  */
  private static JSONObject attendi(String topic, String atteso) throws Exception {
    saltati = "";
    // One 5-second deadline for the whole wait; each poll gets only the remaining time.
    long fine = System.currentTimeMillis() + 5000;
    String[] m;
    while((m = ricevuti.poll(fine - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null){
      // A non-JSON message on a watched topic throws here and fails the test.
      JSONObject payload = new JSONObject(m[1]);
      JSONObject json = new JSONObject(atteso);
      boolean uguale = m[0].equals(topic);
      for(String k : json.keySet()){
        // Values are compared as strings, so 1, "1" and true match their text forms; a missing key
        // gives "null", which fails any expected value.
        uguale = uguale && String.valueOf(json.get(k)).equals(String.valueOf(payload.opt(k)));
      }
      if(uguale){
        return payload;
      }
      // Non-matching messages are consumed, not requeued, and kept only for the failure text and
      // later assertions.
      saltati += m[0] + " " + m[1] + "\n";
    }
    fail("nessun messaggio " + topic + " " + atteso + "\n" + saltati);
    return null;
  }

  private static void stato(int atteso) throws Exception {
    pubblica("to/all", "{request:status}");
    attendi(NODO, "{\"status\":" + atteso + "}");
  }

  /*
  * porta il nodo a 0 (spento) o 1 (attivo) con lo status dell'output antifurto, valore a 0
  */
  private static void porta(int stato) throws Exception {
    // Drops leftovers from earlier tests so that attendi cannot match a stale status.
    ricevuti.clear();
    // Always passes through status 0; going from 0 to 1 then turns the alarm output on, as
    // allineamentoStatus checks.
    pubblica(GPIO + "OUT2", "{\"status\":0}");
    if(stato == 1){
      pubblica(GPIO + "OUT2", "{\"status\":1}");
    }
    stato(stato);
  }

  private static int leggi(String file, String chiave) throws Exception {
    return new JSONObject(Helper.leggiFile(RES + file)).getInt(chiave);
  }

  @Test
  public void descrizioneEStato() throws Exception {
    porta(1);
    pubblica("to/all", "{request:description}");
    // Expected keys use names from res/CONF/zona.json: OUT2 as alarm output and IN1 among the
    // sensors.
    JSONObject d = attendi(NODO + "/description", "{\"stato\":1,\"antifurto\":true,\"output-antifurto\":\"OUT2\"}");
    assertTrue(d.getJSONArray("sensori-movimento").toList().contains("IN1"));
    assertTrue(d.has("soglia") && d.has("interruttore") && d.has("output-suono"));
    pubblica("rpc/casa/zona1/antifurto", "{\"request\":\"description\"}");
    // After porta(1), the request on the rpc topic must report state 1 with the total still at 0.
    attendi(NODO, "{\"stato\":1,\"valore-attuale\":0}");
  }

  @Test
  public void interruttoreAttivaEDisattiva() throws Exception {
    porta(0);
    pubblica(GPIO + "SW1", "{\"event\":1}");
    // The switch event yields a command to OUT2, and only the output's event completes the switch
    // to on.
    attendi(CMD + "OUT2", "{cmd:1}");
    /* uno status senza event sull'interruttore non fa perdere il comando in attesa */
    pubblica(GPIO + "SW1", "{\"status\":1}");
    pubblica(GPIO + "OUT2", "{\"event\":1}");
    attendi(NODO + "/antifurto", "{\"event\":true}");
    pubblica(GPIO + "SW1", "{\"event\":1}");
    attendi(CMD + "OUT2", "{cmd:0}");
    pubblica(GPIO + "OUT2", "{\"event\":0}");
    // Turning off also commands the sound output OUT1 off and reports the total as 0.
    attendi(CMD + "OUT1", "{cmd:0}");
    attendi(NODO + "/valore", "{\"event\":0}");
    attendi(NODO + "/antifurto", "{\"event\":false}");
    /* evento dell'output senza comando in attesa: nulla cambia */
    pubblica(GPIO + "OUT2", "{\"event\":1}");
    stato(0);
  }

  @Test
  public void movimentoFaSuonareLAllarme() throws Exception {
    pubblica(CONF + "/soglia", "{\"soglia\":20}");
    attendi(NODO + "/soglia", "{\"soglia\":20}");
    porta(0);
    // These two events arrive while the node is off, and porta(1) then runs, so they must not show
    // up in the total of 20 checked below.
    pubblica(GPIO + "IN1", "{\"event\":1}");
    pubblica(GPIO + "IN2", "{\"event\":1}");
    porta(1);
    pubblica(GPIO + "IN1", "{\"event\":1}");
    pubblica(GPIO + "IN1", "{\"event\":1}");
    pubblica(GPIO + "IN2", "{\"event\":1}");
    // The three events while on must reach the threshold of 20 with the deltas in res.
    attendi(CMD + "OUT1", "{cmd:1}");
    pubblica(GPIO + "OUT1", "{\"event\":1}");
    attendi(NODO + "/allarme", "{\"event\":true}");
    attendi(NODO + "/valore", "{\"event\":20}");
    // Only the OUT1 event confirms the alarm, which must persist state 2.
    assertEquals(2, leggi("stato.json", "stato"));
  }

  @Test
  public void soglia() throws Exception {
    pubblica(CONF + "/soglia", "{\"soglia\":30}");
    attendi(NODO + "/soglia", "{\"soglia\":30}");
    assertEquals(30, leggi("stato.json", "soglia"));
    // A message without soglia must change nothing and draw no /soglia reply, as the check on
    // saltati shows.
    pubblica(CONF + "/soglia", "{\"valore\":40}");
    pubblica("to/all", "{request:description}");
    attendi(NODO + "/description", "{\"soglia\":30}");
    assertFalse(saltati.contains("antifurto/soglia"));
  }

  @Test
  public void nuovoSensore() throws Exception {
    // A sensor without delta is refused; the accepted name is stored upper-cased as IN3 with delta
    // 7.
    pubblica(CONF + "/sensore", "{\"in\":\"in4\"}");
    pubblica(CONF + "/sensore", "{\"in\":\"in3\",\"delta\":7}");
    attendi(NODO + "/sensore", "{\"in\":\"in3\",\"delta\":7}");
    String zona = Helper.leggiFile(RES + "CONF/zona.json");
    assertTrue(zona.contains("IN3") && !zona.contains("IN4"));
    assertEquals(7, leggi("CONF/deltaSensoriMovimento.json", "IN3"));
    porta(1);
    pubblica(GPIO + "IN3", "{\"event\":1}");
    pubblica("to/all", "{request:description}");
    // With the alarm on, one IN3 event raises the total by exactly its delta of 7.
    attendi(NODO + "/description", "{\"valore-attuale\":7}");
  }

  @Test
  public void nuoviNomiGpio() throws Exception {
    porta(0);
    // Renaming while off commands the new sound output off and answers with all three current
    // names.
    pubblica(CONF, "{\"outputSuono\":\"OUT3\",\"interruttore\":\"SW2\"}");
    attendi(CMD + "OUT3", "{cmd:0}");
    attendi(NODO, "{\"interruttore\":\"SW2\",\"outputSuono\":\"OUT3\",\"nomeOutputAntifurto\":\"OUT2\"}");
    JSONObject zona = new JSONObject(Helper.leggiFile(RES + "CONF/zona.json"));
    assertEquals("SW2", zona.get("interruttore"));
    assertTrue(zona.getJSONArray("sensoriMovimento").toList().contains("IN1"));
    pubblica(GPIO + "SW2", "{\"event\":1}");
    attendi(CMD + "OUT2", "{cmd:1}");
    pubblica(GPIO + "OUT2", "{\"event\":1}");
    attendi(NODO + "/antifurto", "{\"event\":true}");
    // A status of 1 on the sound output is enough to report the alarm.
    pubblica(GPIO + "OUT3", "{\"status\":1}");
    attendi(NODO + "/allarme", "{\"event\":true}");
    /* allarme innescato: il nuovo output del suono attende l'evento del vecchio */
    pubblica(CONF, "{\"outputSuono\":\"OUT1\",\"interruttore\":\"SW1\"}");
    attendi(CMD + "OUT3", "{cmd:0}");
    pubblica(GPIO + "OUT3", "{\"event\":0}");
    attendi(CMD + "OUT1", "{cmd:1}");
    assertFalse(saltati.contains(NODO + " "));
    attendi(NODO, "{\"interruttore\":\"SW1\",\"outputSuono\":\"OUT1\"}");
  }

  @Test
  public void luceAntifurto() throws Exception {
    pubblica("to/casa/zona1/antifurto/luceAntifurto", "{\"request\":1}");
    attendi("to/casa/zona1/scenari/luceAntifurto", "{\"attiva-scenari\":\"OUT2\"}");
  }

  @Test
  public void allineamentoStatus() throws Exception {
    porta(1);
    // Status messages from the alarm output realign the persisted state without any switch event.
    pubblica(GPIO + "OUT2", "{\"status\":0}");
    attendi(NODO + "/antifurto", "{\"event\":false}");
    assertEquals(0, leggi("stato.json", "stato"));
    pubblica(GPIO + "OUT2", "{\"status\":1}");
    attendi(NODO + "/antifurto", "{\"event\":true}");
    assertEquals(1, leggi("stato.json", "stato"));
  }

  @Test
  public void riconnessione() throws Exception {
    // A malformed payload followed by a pause; porta(0) must then still get answers, so the node
    // keeps working afterwards.
    pubblica(CONF + "/soglia", "non json");
    Thread.sleep(2000);
    porta(0);
  }
}
