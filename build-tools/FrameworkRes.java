/*
 * Builds a supplementary framework package once. It installs the tools if needed, then runs aapt
 * dump to collect the names the installed framework resources already define. Next it reads
 * android.R's nested classes from the given jar and writes a definition in values.xml and a pin in
 * public.xml for every name not yet defined. aapt packages these into fwext.apk, which AppRes
 * passes as an extra -I. If fwext.apk already exists, only the install check runs.
 */
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Debian's framework-res.apk is API 29; the libraries use newer framework names (android:lStar, the API 31
 * system colours). This builds fwext/fwext.apk, a small extra package "android" (id 0x01) defining each
 * missing name of a simple type at its real id, read from android.R in the android-all jar.
 * Installs aapt and android-framework-res first if they are missing.
 * Args: build dir, android-all jar.
 */
public class FrameworkRes {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  /**
   * These are the values written for missing names of these types; attr, id and style use their
   * own element forms below.
   */
  static final Map<String, String> VALUE = Map.of("color", "#00000000", "drawable", "#00000000", "dimen", "0dp",
      "integer", "0", "bool", "false", "string", "");

  public static void main(String[] a) throws Exception {
    if (!new File("/usr/bin/aapt").exists() || !new File(FRAMEWORK).exists()) {
      run("apt-get", "update");
      run("apt-get", "install", "-y", "aapt", "android-framework-res");
    }
    Path dir = Paths.get(a[0], "fwext"), apk = dir.resolve("fwext.apk");
    // An existing apk is reused, so a different jar has no effect until the apk is deleted.
    if (Files.exists(apk)) return;
    Set<String> have = new HashSet<>();
    Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
    // A line like "spec resource 0x01010000 android:attr/foo:" gives the key attr/foo.
    Pattern spec = Pattern.compile("^\\s*spec resource 0x\\w+ android:(\\w+)/(\\S+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        // Dots become underscores so the keys match android.R field names; style Theme.Holo is
        // stored as style/Theme_Holo.
        if (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
      }
    }
    if (dump.waitFor() != 0) throw new IllegalStateException("aapt dump failed");
    StringBuilder defs = new StringBuilder(), pins = new StringBuilder();
    // A null parent loader keeps other classpath classes out, so android.R is always loaded from
    // the jar.
    try (URLClassLoader jar = new URLClassLoader(new URL[] {new File(a[1]).toURI().toURL()}, null)) {
      for (String type : List.of("attr", "color", "dimen", "drawable", "id", "integer", "bool", "string", "style")) {
        // The class is loaded without being initialized, and getInt(null) reads the static
        // constant values.
        Field[] fields = Class.forName("android.R$" + type, false, jar).getFields();
        // For example, 0x01010000 >>> 16 gives 0x0101; fields whose top 16 bits differ from the
        // first field's are skipped.
        int typeId = fields[0].getInt(null) >>> 16; // staged (flagged) names sit in other type ids: skip them
        for (Field f : fields) {
          String n = f.getName();
          if (f.getInt(null) >>> 16 != typeId || have.contains(type + "/" + n)) continue;
          // Style field names use underscores, but the resource name is dotted.
          if (type.equals("style")) n = n.replace('_', '.');
          // Only lStar is declared with a format (float); every other attr is declared without
          // one.
          if (type.equals("attr")) defs.append("<attr name=\"" + n + "\"" + (n.equals("lStar") ? " format=\"float\"" : "") + "/>\n");
          else if (type.equals("id")) defs.append("<item type=\"id\" name=\"" + n + "\"/>\n");
          else if (type.equals("style")) defs.append("<style name=\"" + n + "\"/>\n");
          else defs.append("<" + type + " name=\"" + n + "\">" + VALUE.get(type) + "</" + type + ">\n");
          // Each new name is pinned at its android.R value, written as eight hex digits.
          pins.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, n, f.getInt(null)));
        }
      }
    }
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/values.xml"), "<resources>\n" + defs + "</resources>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pins + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
    // -x makes aapt assign the non-application package id, so the pins at 0x01 ids fit this
    // package.
    run("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString());
  }

  static void run(String... cmd) throws Exception {
    // The child's output goes to the console, and a non-zero exit aborts with the command line in
    // the message.
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
      throw new IllegalStateException("failed: " + String.join(" ", cmd));
  }
}
