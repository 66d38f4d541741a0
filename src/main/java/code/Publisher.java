package code;

import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/*
* thread che pubblica in ordine i messaggi messi in coda dalla callback
* sulla connessione attuale al broker (l'ultima aperta da startClient)
*/
public class Publisher extends Thread {

  /**
   * volatile because startClient replaces it from another thread while run reads it
   */
  volatile MqttClient client;
  private LinkedBlockingQueue<String[]> coda = new LinkedBlockingQueue<String[]>();

  public void aggiungiComando(String topic, String messaggio) {
    coda.add(new String[] {topic, messaggio});
  }

  public void run() {
    while(true){
      try {
        String[] comando = coda.take();
        // payload bytes use the platform default charset
        client.publish(comando[0], new MqttMessage(comando[1].getBytes()));
      } catch (MqttException | InterruptedException e) {
        System.out.println("Pubblicazione fallita: " + e.getMessage());
      }
    }
  }
}
