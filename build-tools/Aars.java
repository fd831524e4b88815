/*
 * Prepares AAR dependencies for a plain JVM build. main reads two lists of AAR paths joined by the
 * path separator and compares them with a stamp file, so an unchanged dependency set skips all
 * work. For each main AAR, unpack extracts the jar contents into the shared class folder and
 * buffers res and R.txt, which are then rewritten by fix. unpack returns one pipe-separated line
 * per main AAR, and main writes those lines to libs.txt in list order. The stamp is written only
 * after libs.txt, so a run that fails midway is repeated next time.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Makes the AAR libraries usable by kotlinc, javac, Surefire and aapt v1.
 * Args: build dir (holding aar/main.txt and aar/test.txt, the AAR paths from dependency:build-classpath).
 * - classes.jar and libs/*.jar of each AAR are unzipped into classes (test-only AARs into test-classes);
 * - each library's res is copied to aar/N/res with the fixes aapt v1 needs;
 * - aar/libs.txt lists "res dir|package|R.txt" per library, dependents first.
 */
public class Aars {
  public static void main(String[] a) throws Exception {
    Path build = Paths.get(a[0]), dir = build.resolve("aar");
    List<String> main = list(dir.resolve("main.txt")), test = list(dir.resolve("test.txt"));
    // The stamp is the two lists' toString joined by a newline, so any change in order or content
    // counts as a new dependency set.
    String stamp = main + "\n" + test;
    Path stampFile = dir.resolve("stamp.txt");
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) return;
    StringBuilder libs = new StringBuilder();
    for (int i = 0; i < main.size(); i++) {
      // The index names the folder, so the Nth main AAR always lands in aar/N; the folder is
      // emptied first so files from a previous library at that index do not linger.
      Path out = dir.resolve(String.valueOf(i));
      deleteTree(out);
      libs.append(unpack(Paths.get(main.get(i)), build.resolve("classes"), out)).append('\n');
    }
    // A test AAR that is also a main one was already unpacked into classes; passing null skips res
    // copying and makes unpack return null.
    for (String t : test)
      if (!main.contains(t)) unpack(Paths.get(t), build.resolve("test-classes"), null);
    Files.writeString(dir.resolve("libs.txt"), libs);
    Files.writeString(stampFile, stamp);
  }

  static List<String> list(Path p) throws IOException {
    String s = Files.readString(p).trim();
    // A blank file gives an empty list rather than one empty path; on Unix, "a.aar:b.aar" gives
    // two entries.
    return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
  }

  /** Unzips the classes; with a res dir returns the library's line for libs.txt. */
  static String unpack(Path aar, Path classes, Path out) throws IOException {
    String pkg = "-";
    // A TreeMap keeps the entries sorted by name, so files are processed and written in a stable
    // order.
    Map<String, byte[]> res = new TreeMap<>();
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        // Only classes.jar and jars directly inside libs/ are unpacked; a jar in a subfolder of
        // libs/ does not match.
        if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
          try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
              String cn = c.getName();
              // With REPLACE_EXISTING, a later jar overwrites an earlier file of the same name, so
              // for duplicate classes the last AAR in list order wins.
              if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.endsWith("module-info.class")) continue;
              Path f = classes.resolve(cn);
              Files.createDirectories(f.getParent());
              Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        } else if (out != null && !e.isDirectory() && (n.startsWith("res/") || n.equals("R.txt"))) {
          // res and R.txt are held in memory only when an output folder was given, because macros
          // must be collected from every XML file before any file is written.
          res.put(n, z.getInputStream(e).readAllBytes());
        } else if (n.equals("AndroidManifest.xml")) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
          // If the manifest has no package attribute, pkg stays "-", which AppRes skips when it
          // writes R classes.
          if (m.find()) pkg = m.group(1);
        }
      }
    }
    if (out == null) return null;
    // material's <macro name="m">v</macro>: collect, then expand every @macro/m (macros may name macros)
    Map<String, String> macros = new HashMap<>();
    // The pattern also consumes trailing whitespace, so removing a definition leaves no blank
    // line; a macro value must not contain '<'.
    Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    for (String n : res.keySet())
      if (n.endsWith(".xml")) {
        Matcher m = macro.matcher(new String(res.get(n)));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    boolean hasRes = false;
    for (Map.Entry<String, byte[]> e : res.entrySet()) {
      String n = e.getKey();
      byte[] b = e.getValue();
      if (n.endsWith(".xml")) b = fix(n, new String(b), macro, macros).getBytes();
      Path f = out.resolve(n);
      Files.createDirectories(f.getParent());
      Files.write(f, b);
      // Only files under res/ count: an AAR with only R.txt gets "-" as its res folder.
      hasRes |= n.startsWith("res/");
    }
    // For aar/3 with res and package com.x, this gives ".../aar/3/res|com.x|.../aar/3/R.txt"; the
    // R.txt path is listed even if the AAR had none, and AppRes checks that it exists.
    return (hasRes ? out.resolve("res") : "-") + "|" + pkg + "|" + out.resolve("R.txt");
  }

  static String fix(String name, String s, Pattern macro, Map<String, String> macros) {
    // Definitions are removed first. References are then expanded for up to ten rounds, so a macro
    // whose value names another macro resolves; an unknown name is put back unchanged through
    // m.group().
    s = macro.matcher(s).replaceAll("");
    for (int n = 0; n < 10 && s.contains("@macro/"); n++) {
      Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      s = m.appendTail(sb).toString();
    }
    if (name.startsWith("res/values")) {
      // Both <id name="x"/> and an empty <id name="x"></id> become the item form.
      s = s.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
      // The format attribute is removed only inside <attr> tags that name an android: attribute;
      // other attr declarations keep their format.
      s = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(s)
          .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
      // Because %p is optional and [^<]* takes any text, every plain <dimen> element with no
      // nested tag is rewritten to the item form, not only percentage values.
      s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%p?)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
    } else if (name.startsWith("res/layout")) {
      // In layouts, every quoted @id/ reference becomes @+id/, so the id is created even where it
      // is only referenced.
      s = s.replace("\"@id/", "\"@+id/");
    }
    return s;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var w = Files.walk(p)) {
      // Walking in reverse path order deletes children before their parents: a/b/c.txt sorts
      // before a/b, which sorts before a.
      for (Path f : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
    }
  }
}
