package code;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/*
* lettura e scrittura dei file di configurazione e di stato del nodo
*/
public class Helper {

  public static String leggiFile(String path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
  }

  public static void scriviFile(JSONObject obj, String path) throws IOException {
    // the whole file content is replaced; the parent directory must already exist
    Files.write(Paths.get(path), obj.toString().getBytes("UTF-8"));
  }
}
