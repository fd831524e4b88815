/*
 * Compiles the app's resources with those of its libraries in two aapt runs and writes R sources
 * from the final table. main keeps one list of res folders that both runs share; the pin folder is
 * inserted at its front only after the first run. aapt runs the tool and returns the symbols that
 * readSymbols parses from R.txt. writeR then emits the common R and one R per library package, and
 * it always takes values from the second run's table.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Compiles src/main/res with the libraries' res into one table (aapt v1) and writes the R classes.
 * 1. a first aapt pass without pins tells which names the table has;
 * 2. aapt/pins/values/public.xml pins each of them that the committed cn/evmeza/logpark/R.java names at its number;
 * 3. the second pass writes resources.ap_ and the merged R.txt;
 * 4. generated-sources/r gets com.android.common.R (every name) and an R for each library package
 *    (the names of its R.txt); test-classes gets Robolectric's com/android/tools/test_config.properties.
 * Args: project dir, build dir.
 */
public class AppRes {
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), build = Paths.get(a[1]), out = build.resolve("aapt");
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appR = base.resolve("src/main/java/cn/evmeza/logpark/R.java");
    Path apk = build.resolve("resources.ap_"), libsTxt = build.resolve("aar/libs.txt");
    List<String[]> libs = new ArrayList<>();
    // Each libs.txt line splits into res folder or "-", package or "-", and R.txt path.
    for (String l : Files.readAllLines(libsTxt)) libs.add(l.split("\\|"));
    List<Path> res = new ArrayList<>(List.of(base.resolve("src/main/res")));
    for (String[] l : libs) if (!l[0].equals("-")) res.add(Paths.get(l[0]));

    // The test config is rewritten on every run, before the up-to-date check, so it exists even
    // when aapt is skipped.
    writeTestConfig(build, manifest, apk);
    // This returns early when resources.ap_ is newer than every file under the app's res, the
    // manifest, R.java and libs.txt. Library res folders are not checked directly, but Aars
    // rewrites libs.txt whenever the dependency set changes.
    if (Files.exists(apk) && newest(List.of(base.resolve("src/main/res"), manifest, appR, libsTxt)) < Files.getLastModifiedTime(apk).toMillis()) return;

    // Deleting the package first means a failed run leaves no stale file that would pass the check
    // above next time.
    Files.deleteIfExists(apk);
    Map<String, Map<String, String>> first = aapt(base, build, manifest, res, out.resolve("pass1"), null);
    // style names may hold dots, which R turns into '_'
    Map<String, String> styles = new HashMap<>();
    Pattern style = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
    for (Path r : res)
      try (var w = Files.walk(r)) {
        // Only files whose parent folder name starts with values are scanned, for example
        // values-v21/styles.xml.
        for (Path f : w.filter(f -> f.getParent().getFileName().toString().startsWith("values")).toList()) {
          Matcher m = style.matcher(Files.readString(f));
          while (m.find()) styles.put(m.group(1).replace('.', '_'), m.group(1));
        }
      }
    StringBuilder pins = new StringBuilder("<resources>\n");
    String type = null;
    for (String l : Files.readAllLines(appR)) {
      // A class line sets the current type. A field line is pinned only if the first pass found
      // that name under that type, so names that no longer exist in the resources are dropped.
      Matcher c = Pattern.compile("class (\\w+)").matcher(l), f = Pattern.compile("int (\\w+) = (0x\\w+);").matcher(l);
      if (c.find()) type = c.group(1);
      else if (f.find() && first.getOrDefault(type, Map.of()).containsKey(f.group(1))) {
        // A style is pinned under its dotted declared name; a field name with no declared match is
        // kept as it is.
        String name = type.equals("style") ? styles.getOrDefault(f.group(1), f.group(1)) : f.group(1);
        // Ids are also declared as items, so a pinned id exists even if no other input of the
        // second pass creates it.
        if (type.equals("id")) pins.append("<item type=\"id\" name=\"" + name + "\"/>\n");
        pins.append("<public type=\"" + type + "\" name=\"" + name + "\" id=\"" + f.group(2) + "\"/>\n");
      }
    }
    Path pinDir = out.resolve("pins");
    Files.createDirectories(pinDir.resolve("values"));
    Files.writeString(pinDir.resolve("values/public.xml"), pins + "</resources>\n");
    res.add(0, pinDir);
    Map<String, Map<String, String>> table = aapt(base, build, manifest, res, out.resolve("pass2"), apk);

    Path gen = build.resolve("generated-sources/r");
    // The generated tree is cleared so that R classes of libraries no longer listed do not remain.
    if (Files.exists(gen)) try (var w = Files.walk(gen)) {
      for (Path f : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
    }
    // The common R lists every name in the table, with the table's values.
    writeR(gen, "com.android.common", table, table);
    Map<String, Map<String, Map<String, String>>> byPackage = new TreeMap<>();
    for (String[] l : libs) {
      Path txt = Paths.get(l[2]);
      // No class is written for a library without a package, for the app's own package, or for a
      // library without an R.txt.
      if (l[1].equals("-") || l[1].equals("cn.evmeza.logpark") || !Files.exists(txt)) continue;
      // Several AARs can share one package; their names are merged into one R class.
      Map<String, Map<String, String>> names = byPackage.computeIfAbsent(l[1], k -> new TreeMap<>());
      readSymbols(txt).forEach((t, m) -> names.computeIfAbsent(t, k -> new TreeMap<>()).putAll(m));
    }
    // A package whose R.txt held no symbol lines gets no class.
    for (var e : byPackage.entrySet()) if (!e.getValue().isEmpty()) writeR(gen, e.getKey(), e.getValue(), table);
  }

  /** Runs aapt over the res dirs and returns the table's symbols (type -> name -> value). */
  static Map<String, Map<String, String>> aapt(Path base, Path build, Path manifest, List<Path> res, Path dir, Path apk)
      throws Exception {
    Files.createDirectories(dir.resolve("java"));
    // -m creates package folders under the -J folder; --output-text-symbols writes R.txt into dir,
    // and readSymbols reads that file when the run ends.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", build.resolve("fwext/fwext.apk").toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", dir.resolve("java").toString(), "--output-text-symbols", dir.toString()));
    // Each res folder is passed with its own -S, in list order.
    for (Path r : res) cmd.addAll(List.of("-S", r.toString()));
    if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
    // Without an apk path, the first pass produces only R.txt and sources.
    if (apk != null) cmd.addAll(List.of("-F", apk.toString()));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      // two packages "android" (fwext, framework-res) make aapt warn about entry counts on every lookup
      for (String l; (l = r.readLine()) != null; ) if (!l.startsWith("ResourceType W")) System.out.println(l);
    }
    // A non-zero exit stops the build; aapt's output has already been printed above.
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    return readSymbols(dir.resolve("R.txt"));
  }

  /** Reads R.txt lines "int type name 0x7f010000" and "int[] styleable name { 0x.., 0x.. }". */
  static Map<String, Map<String, String>> readSymbols(Path txt) throws IOException {
    Map<String, Map<String, String>> s = new TreeMap<>();
    for (String l : Files.readAllLines(txt)) {
      // Splitting into at most four parts keeps a styleable array "{ 0x.., 0x.. }" as one value.
      // For example, "int attr foo 0x7f010000" gives type attr, name foo and value 0x7f010000.
      // Lines with fewer parts are ignored.
      String[] p = l.split(" ", 4);
      if (p.length == 4) s.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], p[0].equals("int[]") ? p[3] : p[3].trim());
    }
    return s;
  }

  /** Writes package pkg's R with the given names, values taken from the table (0 or {} for names it lacks). */
  static void writeR(Path gen, String pkg, Map<String, Map<String, String>> names, Map<String, Map<String, String>> table)
      throws IOException {
    StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (var t : names.entrySet()) {
      sb.append("  public static final class " + t.getKey() + " {\n");
      for (String n : t.getValue().keySet()) {
        // The value comes only from the table. A library name the table lacks gets 0 or {}, and
        // which of the two depends on the library's own R.txt value.
        String v = table.getOrDefault(t.getKey(), Map.of()).get(n);
        // Array fields are recognised by a value that starts with '{'.
        boolean array = (v != null ? v : t.getValue().get(n)).startsWith("{");
        sb.append("    public static final int" + (array ? "[] " : " ") + n + " = " + (v != null ? v : array ? "{}" : "0") + ";\n");
      }
      sb.append("  }\n");
    }
    Path f = gen.resolve(pkg.replace('.', '/') + "/R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.append("}\n"));
  }

  static void writeTestConfig(Path build, Path manifest, Path apk) throws IOException {
    Path f = build.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(f.getParent());
    // The file holds the manifest path and the resources.ap_ path as given, plus the app package;
    // it is written even before resources.ap_ exists.
    Files.writeString(f, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
        + "\nandroid_custom_package=cn.evmeza.logpark\n");
  }

  /**
   * Returns the latest modification time of any file or folder under the given paths, or 0 for an
   * empty list; Files.walk throws if a path does not exist.
   */
  static long newest(List<Path> paths) throws IOException {
    long t = 0;
    for (Path p : paths)
      try (var w = Files.walk(p)) {
        for (Path f : w.toList()) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
      }
    return t;
  }
}
