/*
 * Turns a plain Java project into something javac and Robolectric can build and run without the
 * Android toolchain. The static paths base, target and android are set once in main and used by
 * every later step. The steps must run in order: unpack sets library res, manifests and R.txt
 * aside under target/android/aar, packResources reads them there and calls writeRClasses on aapt's
 * symbol table, and writeBindings reads the app's layouts. Stamp files record the AAR list or the
 * symbol table's hash, so a repeat run with the same inputs skips unpacking, library resource
 * copies and R compilation.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The project's Android build step, run by Maven in generate-sources (see pom.xml):
 * copies the app's sources that are in the build, unpacks the AAR libraries, packs the resources
 * with Debian's aapt, writes the R classes and the ViewBinding classes, and the Robolectric
 * test_config.properties. Arguments: the project folder, then the excluded source globs.
 */
public class AndroidBuild {
    /**
     * Null until main sets them, so any step called on its own before main fails on the first path
     * it resolves.
     */
    static Path base, target, android;
    /**
     * The package that gets the app's R class. It also replaces ${applicationId} in the manifest
     * and is written to Robolectric as the custom package.
     */
    static final String PKG = "co.valmera.app";
    /**
     * Given to aapt with -I, so android: attributes and framework resources resolve against this
     * APK.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        android = target.resolve("android");
        Files.createDirectories(android);
        // The second argument is one string of globs split on whitespace. A missing or empty one
        // yields no patterns, since blank entries are skipped later, so nothing is excluded.
        copySources(args.length > 1 ? args[1].trim().split("\\s+") : new String[0]);
        List<Path> aars = list(target.resolve("aars.txt"));
        // Main AARs go to target/classes and feed the resources; test AARs only add classes to
        // test-classes and never reach aapt.
        unpack(aars, target.resolve("classes"), "main");
        unpack(list(target.resolve("test-aars.txt")), target.resolve("test-classes"), "test");
        packResources(aars);
        writeBindings();
    }

    /**
     * Reads paths joined by File.pathSeparator. A missing file or one holding only whitespace
     * yields an empty list, so a project without AARs still builds.
     */
    static List<Path> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    // ---- sources: src/main/java less the files still out of the build ----
    static void copySources(String[] excludes) throws IOException {
        // The output folder is wiped first, so a source deleted or newly excluded does not linger
        // from an earlier run. Files.copy without REPLACE_EXISTING relies on that empty folder.
        Path src = base.resolve("src/main/java"), out = target.resolve("generated-sources/app");
        deleteTree(out);
        List<PathMatcher> matchers = new ArrayList<>();
        // Globs match the path relative to src/main/java, so "**" is needed to reach into
        // subfolders.
        for (String e : excludes) if (!e.isBlank()) matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + e));
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(f);
                if (matchers.stream().anyMatch(m -> m.matches(rel))) continue;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest);
            }
        }
    }

    // ---- AARs: classes.jar and libs/*.jar into the class folder, res and manifest kept aside ----
    static void unpack(List<Path> aars, Path classes, String kind) throws IOException {
        // The stamp holds the AAR list's text. The step is skipped only when that text is
        // unchanged and the class folder still exists.
        Path stamp = android.resolve(kind + ".stamp");
        String key = aars.toString();
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.isDirectory(classes)) return;
        Files.createDirectories(classes);
        for (Path aar : aars) {
            // Each AAR gets a folder named after its file without ".aar", cleared first.
            // packResources finds the AAR's res, manifest and R.txt again by the same naming rule.
            Path dir = android.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Only code jars are merged into the shared class folder. Res, manifest, R.txt
                    // and assets are kept per AAR, and every other entry in the AAR is dropped.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("assets/")) {
                        Path dest = dir.resolve(n);
                        Files.createDirectories(dest.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
        }
        // Written only after every AAR is unpacked. A failure part way leaves the old stamp or
        // none, so the next run does the work again.
        Files.writeString(stamp, key);
    }

    static void unjar(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Module descriptors and META-INF entries (signatures, manifests, service files) are
            // skipped, except .kotlin_module files. REPLACE_EXISTING lets a later jar's class
            // overwrite a same-named one from an earlier jar.
            if (e.isDirectory() || n.equals("module-info.class") || n.endsWith("/module-info.class")) continue;
            if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
            Path dest = classes.resolve(n);
            Files.createDirectories(dest.getParent());
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- resources ----
    static void packResources(List<Path> aars) throws Exception {
        Path resRoot = android.resolve("res");
        Path appRes = base.resolve("src/main/res");
        List<Path> libs = new ArrayList<>();
        Map<String, Path> libRTxt = new LinkedHashMap<>();
        StringBuilder libEntries = new StringBuilder();
        Path done = resRoot.resolve(".done");
        // fixLibraryResources rewrites the library res copies in place. They are therefore rebuilt
        // from the AAR folders only when the AAR list differs from the one recorded in .done;
        // otherwise the already rewritten copies are reused.
        boolean fresh = !Files.exists(done) || !Files.readString(done).equals(aars.toString());
        if (fresh) deleteTree(resRoot);
        for (Path aar : aars) {
            Path dir = android.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(manifest)) continue;
            String m = Files.readString(manifest);
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
            // Records each library's package with its R.txt, so writeRClasses can write an R class
            // in that package. A library with no package attribute or no R.txt gets no R class.
            if (pm.find() && Files.exists(dir.resolve("R.txt"))) libRTxt.put(pm.group(1), dir.resolve("R.txt"));
            // Every library manifest contributes its application children, including libraries
            // that have no res folder.
            libEntries.append(applicationEntries(m));
            if (Files.isDirectory(dir.resolve("res"))) {
                Path copy = resRoot.resolve(dir.getFileName());
                if (fresh) { copyTree(dir.resolve("res"), copy); fixLibraryResources(copy); }
                libs.add(copy);
            }
        }
        // The marker is written before aapt runs, so a later aapt failure does not force the
        // library copies to be made again.
        if (fresh) { Files.createDirectories(resRoot); Files.writeString(done, aars.toString()); }
        // merged manifest: the app's, with the libraries' application entries added
        String app = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // Library entries go just before the app's closing application tag, with same-named
        // providers folded together by mergeProviders. If the app manifest has no closing
        // application tag, the entries are silently left out.
        String merged = app.replace("</application>", mergeProviders(libEntries.toString()) + "</application>")
                .replace("${applicationId}", PKG);
        Path mergedManifest = android.resolve("AndroidManifest.xml");
        Files.writeString(mergedManifest, merged);

        Path apk = android.resolve("resources.ap_");
        Path symbols = android.resolve("symbols");
        Files.createDirectories(symbols);
        // With several -S folders aapt gives the leftmost precedence, and the app's res is added
        // first, so it overrides a library resource of the same name. --auto-add-overlay lets the
        // library folders add resources the app lacks. --no-version-vectors stops versioned copies
        // of vector drawables from being generated.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedManifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "--output-text-symbols", symbols.toString(), "-J", symbols.toString()));
        // The app's res goes through unwrapDataLayouts, so aapt never sees a layout with a
        // <layout> root.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(unwrapDataLayouts(appRes).toString()); }
        for (Path l : libs) { cmd.add("-S"); cmd.add(l.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so aapt cannot stall on a full pipe. The output
        // is printed only when aapt fails.
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(outText);
            throw new IllegalStateException("aapt failed");
        }
        // Only symbols/R.txt is used from here on; the R.java files that -J writes are not
        // compiled.
        writeRClasses(symbols.resolve("R.txt"), libRTxt);
        // Robolectric reads this resource from the test class path to find the merged manifest,
        // the packed resources and the R package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + mergedManifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + PKG + "\n");
    }

    /**
     * The app's res as aapt takes it: a copy whose data-binding layouts (a <layout> root holding
     * <data> and the views) keep only their views, the <layout> namespaces moved onto the root view.
     * Without such layouts the app's folder itself.
     */
    static Path unwrapDataLayouts(Path appRes) throws IOException {
        Path layouts = appRes.resolve("layout");
        List<Path> wrapped = new ArrayList<>();
        if (Files.isDirectory(layouts))
            try (Stream<Path> s = Files.list(layouts)) {
                // A file counts as data-bound when, once comments are removed, its first element
                // after an optional XML declaration is <layout>. The (?s) flag lets ".*" run over
                // newlines. writeBindings uses the same test, and the two must stay in step.
                for (Path f : (Iterable<Path>) s::iterator)
                    if (f.toString().endsWith(".xml") && Files.readString(f).replaceAll("(?s)<!--.*?-->", "").matches("(?s)\\s*(<\\?xml[^>]*>)?\\s*<layout[\\s>].*"))
                        wrapped.add(f);
            }
        if (wrapped.isEmpty()) return appRes;
        // The whole of src/main/res is copied again on every run that has data-bound layouts, so
        // edits to any app resource reach aapt.
        Path copy = android.resolve("app-res");
        deleteTree(copy);
        copyTree(appRes, copy);
        for (Path f : wrapped) {
            String xml = Files.readString(f).replaceAll("(?s)<!--.*?-->", "");
            Matcher open = Pattern.compile("<layout(\\s[^>]*)?>").matcher(xml);
            // find() cannot fail here, because the file already matched <layout followed by space
            // or '>'. Group 1 holds the tag's attributes, such as the xmlns declarations, or null
            // when the tag has none.
            open.find();
            String ns = open.group(1) == null ? "" : open.group(1);
            // The text after the opening tag loses the closing </layout> and every <data> block,
            // empty or not, which leaves only the view tree.
            String body = xml.substring(open.end()).replaceFirst("(?s)</layout>\\s*$", "")
                    .replaceAll("(?s)<data\\s*/>|<data>.*?</data>", "");
            // The <layout> attributes are pasted after the first element name, so the root view
            // declares the namespaces it used to inherit. For example, <layout xmlns:app="…">
            // around <LinearLayout …> becomes <LinearLayout xmlns:app="…" …>.
            body = body.replaceFirst("<([A-Za-z][\\w.]*)", "<$1" + Matcher.quoteReplacement(ns));
            Files.writeString(copy.resolve("layout").resolve(f.getFileName().toString()),
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body.trim() + "\n");
        }
        return copy;
    }

    static String applicationEntries(String manifest) {
        // Captures the inner XML of the first <application>. For a self-closing tag the "/>"
        // branch matches and group 2 is null, so the method returns "" for that case or when the
        // tag is absent.
        Matcher m = Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", Pattern.DOTALL).matcher(manifest);
        if (!m.find() || m.group(2) == null) return "";
        // Attributes with the tools: prefix are stripped, so the merged manifest does not depend
        // on declaring that namespace.
        return m.group(2).replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "");
    }

    /** Library entries with the providers of one name merged into one, their meta-data together. */
    static String mergeProviders(String entries) {
        // Matches providers both self-closing and with a body. Group 1 is android:name and group 3
        // is the body, which is null when the tag is self-closing.
        Matcher m = Pattern.compile("<provider\\s[^>]*?android:name=\"([^\"]+)\"[^>]*?(/>|>(.*?)</provider>)", Pattern.DOTALL).matcher(entries);
        Map<String, String[]> providers = new LinkedHashMap<>();
        StringBuilder rest = new StringBuilder();
        while (m.find()) {
            // The opening tag runs up to its first '>'. A self-closing tag's "/>" becomes ">",
            // because a closing tag is always appended below.
            String open = m.group().substring(0, m.group().indexOf('>') + 1).replace("/>", ">");
            // Only the first occurrence of a name keeps its attributes, and the bodies of all
            // occurrences are concatenated. For example, two providers named
            // androidx.startup.InitializationProvider, each holding one meta-data, become one
            // provider with both meta-data.
            String[] p = providers.computeIfAbsent(m.group(1), k -> new String[]{open, ""});
            if (m.group(3) != null) p[1] += m.group(3);
            // Appending "" copies the text before the match into rest and drops the match.
            // appendTail then adds whatever follows the last provider.
            m.appendReplacement(rest, "");
        }
        m.appendTail(rest);
        // The merged providers are placed after all other entries, in the order their names first
        // appeared.
        for (String[] p : providers.values()) rest.append(p[0]).append(p[1]).append("</provider>\n");
        return rest.toString();
    }

    /** Rewrites what Debian's aapt (v1, framework API 29) can't read in a library's resources. */
    static void fixLibraryResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        for (Path d : dirs) {
            Matcher v = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
            // The first -v followed by digits in a folder name decides: values-v31 or drawable-v30
            // folders are deleted whole, while drawable-v21 is kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) { deleteTree(d); continue; }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros are collected from every file before any rewrite, so a reference can be resolved
        // from a definition in another file. A later definition of the same name replaces an
        // earlier one.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            // The folder name decides which rewrite applies. values* folders hold declarations;
            // every other folder holds views or drawables that use attributes.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                s = macro.matcher(s).replaceAll("");
                // <id> elements, self-closing or with text, become id items. A percentage dimen
                // becomes a fraction item, so <dimen name="w">50%</dimen> turns into an item of
                // type dimen, format fraction, holding 50%.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = dropDuplicateStyleableAttrs(s);
                // android:lStar is turned into a plain lStar attr, which matches the app:lStar
                // rewrite in the non-values files.
                s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"lStar\"/>");
                s = s.replace("<attr name=\"android:lStar\" />", "<attr name=\"lStar\"/>");
                // Style items and attr references that use one of NEW_ATTRS with the android:
                // prefix are removed, together with the whitespace after them.
                s = s.replaceAll("<item name=\"android:(" + String.join("|", NEW_ATTRS) + ")\">[^<]*</item>\\s*", "");
                s = s.replaceAll("<attr name=\"android:(" + String.join("|", NEW_ATTRS) + ")\"\\s*/>\\s*", "");
            } else {
                // Every @id/ becomes @+id/, so aapt creates the id even when no file declares it.
                s = s.replace("@id/", "@+id/");
                s = s.replace("android:lStar=", "app:lStar=");
                // A file that now uses app:lStar but has no app prefix gets the res-auto namespace
                // inserted before xmlns:android. A file without xmlns:android is left as it is.
                if (s.contains("app:lStar=") && !s.contains("xmlns:app=")) s = s.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
                s = s.replaceAll("\\s+android:(" + String.join("|", NEW_ATTRS) + ")=\"[^\"]*\"", "");
            }
            // A macro reference is replaced only when a quote or '<' follows it, so a macro named
            // foo does not rewrite @macro/foobar.
            for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            // Files are written back only when something changed.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /** Framework attributes newer than the API 29 framework-res that aapt links against. */
    static final String[] NEW_ATTRS = {"lStar", "fontVariationSettings2", "windowSplashScreenBackground",
            "windowSplashScreenAnimatedIcon", "windowSplashScreenAnimationDuration", "windowSplashScreenIconBackgroundColor",
            "dialogCornerRadius2", "accessibilityDataSensitive", "handwritingBoundsOffsetLeft", "autoHandwritingEnabled",
            "windowLayoutInDisplayCutoutMode2", "enableOnBackInvokedCallback", "colorForceDark2"};

    /**
     * Inside each declare-styleable, "<attr format=… name=android:…" is first reduced to its
     * name-only form. Then every later self-closing reference to an android: attr already seen is
     * removed, so two android:textColor entries leave one. The seen set starts afresh for each
     * styleable, and text outside styleables passes through unchanged.
     */
    static String dropDuplicateStyleableAttrs(String s) {
        Matcher m = Pattern.compile("<declare-styleable[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("<attr name=\"(android:[^\"]+)\"\\s*/>\\s*").matcher(
                    m.group().replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\""));
            StringBuilder block = new StringBuilder();
            while (a.find()) a.appendReplacement(block, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(block);
            m.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---- R classes, compiled straight into target/classes ----
    static void writeRClasses(Path rTxt, Map<String, Path> libs) throws Exception {
        String table = Files.readString(rTxt);
        Path stamp = android.resolve("r.stamp");
        // The key is the hex hash of aapt's R.txt plus the library packages. With the same key and
        // an R.class already present in target/classes, compiling is skipped.
        String key = Integer.toHexString(table.hashCode()) + libs.keySet();
        Path classes = target.resolve("classes");
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(classes.resolve("co/valmera/app/R.class"))) return;
        Map<String, String> values = new LinkedHashMap<>(); // "type name" -> value (with [] marker for arrays)
        for (String line : table.split("\n")) {
            // An R.txt line reads "int id title VALUE" or "int[] styleable Foo { … }". Splitting
            // into at most four parts gives the Java type, the resource type, the name, and the
            // rest, so the map stores "styleable Foo" -> "int[] { … }".
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Path src = android.resolve("r-src");
        deleteTree(src);
        List<File> sources = new ArrayList<>();
        // The app's R gets every symbol. Each library's R gets only the names its own R.txt lists,
        // but with the values aapt assigned in the merged table, so library code uses the same ids
        // as the packed resources.
        sources.add(writeR(src, PKG, values, values.keySet()));
        for (Map.Entry<String, Path> lib : libs.entrySet()) {
            // A library with the app's own package is skipped, so that R.java is not written
            // twice.
            if (lib.getKey().equals(PKG)) continue;
            List<String> keys = new ArrayList<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.trim().split(" ", 4);
                if (p.length >= 3) keys.add(p[1] + " " + p[2]);
            }
            sources.add(writeR(src, lib.getKey(), values, keys));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Classes are compiled into target/classes, so later code compiled into the same
            // folder can refer to R. A compile error throws before the stamp is written, so the
            // next run tries again.
            List<String> opts = List.of("-d", classes.toString(), "--release", "17", "-nowarn");
            boolean ok = javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
        Files.writeString(stamp, key);
    }

    static File writeR(Path src, String pkg, Map<String, String> values, Collection<String> keys) throws IOException {
        // A TreeMap gives one nested class per resource type, sorted by type name.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String k : keys) {
            String type = k.substring(0, k.indexOf(' ')), name = k.substring(k.indexOf(' ') + 1);
            String v = values.get(k);
            // A library name containing _android_ is retried without it. For example,
            // Foo_android_lStar takes the value of Foo_lStar, since the rewrite turned
            // android:lStar into plain lStar.
            if (v == null && name.contains("_android_")) v = values.get(type + " " + name.replace("_android_", "_"));
            if (v == null) {
                // a resource the rewrite above dropped: keep the name, with a value no table uses
                boolean array = type.equals("styleable") && !name.contains("_");
                v = array ? "int[] { }" : "int 0";
            }
            String jtype = v.startsWith("int[]") ? "int[]" : "int";
            // The value starts with its Java type, so cutting the type and the space after it
            // leaves the initializer: "int[] { 1, 2 }" yields "{ 1, 2 }".
            String val = v.substring(jtype.length() + 1);
            types.computeIfAbsent(type, t -> new StringBuilder())
                    .append("    public static final ").append(jtype).append(' ').append(name).append(" = ")
                    .append(val).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            sb.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        sb.append("}\n");
        Path f = src.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
        return f.toFile();
    }

    // ---- ViewBinding classes for the app's layouts ----
    static void writeBindings() throws IOException {
        Path layouts = base.resolve("src/main/res/layout");
        Path out = target.resolve("generated-sources/r");
        // The output is cleared before the layout folder is checked, so a project without layouts
        // also loses any old bindings.
        deleteTree(out);
        if (!Files.isDirectory(layouts)) return;
        Path dir = out.resolve("co/valmera/app/databinding");
        Files.createDirectories(dir);
        List<Path> files;
        // Files are sorted so the generated classes and the mapper's checks come out in a stable
        // order.
        try (Stream<Path> s = Files.list(layouts)) { files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        List<String> dataBound = new ArrayList<>(); // layouts with a <layout> root, for DataBindingUtil
        for (Path f : files) {
            String layout = f.getFileName().toString().replace(".xml", "");
            String xml = Files.readString(f).replaceAll("(?s)<!--.*?-->", "");
            // A data-binding layout: <layout><data><variable name type/></data> views </layout>.
            boolean isData = xml.matches("(?s)\\s*(<\\?xml[^>]*>)?\\s*<layout[\\s>].*");
            List<String[]> variables = new ArrayList<>(); // type, name
            if (isData) {
                dataBound.add(layout);
                // Only <variable> tags that give name before type are matched. Each match yields a
                // field with a get and set pair.
                Matcher v = Pattern.compile("<variable\\s[^>]*?name=\"(\\w+)\"[^>]*?type=\"([\\w.]+)\"").matcher(xml);
                while (v.find()) variables.add(new String[]{v.group(2), v.group(1)});
                // Once <data> and the opening <layout> tag are cut, the first element left is the
                // real root view.
                xml = xml.replaceAll("(?s)<data\\s*/>|<data>.*?</data>", "").replaceFirst("<layout[^>]*>", "");
            }
            // Scans opening and self-closing tags in document order. Closing tags never match,
            // because '/' is not a letter.
            Matcher tags = Pattern.compile("<([A-Za-z][\\w.]*)(\\s[^>]*?)?/?>").matcher(xml);
            String rootType = null;
            boolean merge = false; // a <merge> root: its views go straight into the parent
            List<String[]> fields = new ArrayList<>(); // type, field, id
            while (tags.find()) {
                String tag = tags.group(1), attrs = tags.group(2) == null ? "" : tags.group(2);
                // requestFocus is a layout directive rather than a view, so it never becomes the
                // root or a field.
                if (tag.equals("xml") || tag.equals("requestFocus")) continue;
                String type = viewType(tag, attrs);
                // The first element fixes the root type. A <merge> root has no view of its own, so
                // the root is typed as a plain View, which is the parent it is merged into.
                if (rootType == null) { merge = tag.equals("merge"); rootType = merge ? "android.view.View" : type; }
                Matcher id = Pattern.compile("android:id=\"@\\+?id/(\\w+)\"").matcher(attrs);
                // Only elements with an android:id become fields; both @id/ and @+id/ count.
                if (!id.find()) continue;
                if (tag.equals("include")) {
                    Matcher l = Pattern.compile("layout=\"@layout/(\\w+)\"").matcher(attrs);
                    // An <include> with an id is typed as the included layout's binding, so
                    // layout="@layout/item_row" gives ItemRowBinding.
                    if (l.find()) type = "co.valmera.app.databinding." + bindingName(l.group(1));
                }
                // A repeated id keeps its first element, so no field is declared twice. Each entry
                // holds type, field name, id and tag.
                if (fields.stream().noneMatch(x -> x[2].equals(id.group(1))))
                    fields.add(new String[]{type, camel(id.group(1)), id.group(1), tag});
            }
            // For example, activity_main becomes ActivityMainBinding.
            String cls = bindingName(layout);
            StringBuilder sb = new StringBuilder("package co.valmera.app.databinding;\n\n");
            sb.append("/** View binding for res/layout/").append(layout).append(".xml, written by tools/AndroidBuild.java. */\n");
            sb.append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n");
            sb.append("  private final ").append(rootType).append(" rootView;\n");
            for (String[] fd : fields) sb.append("  public final ").append(fd[0]).append(' ').append(fd[1]).append(";\n");
            sb.append("  private ").append(cls).append("(").append(rootType).append(" rootView");
            for (String[] fd : fields) sb.append(", ").append(fd[0]).append(' ').append(fd[1]);
            sb.append(") {\n    this.rootView = rootView;\n");
            for (String[] fd : fields) sb.append("    this.").append(fd[1]).append(" = ").append(fd[1]).append(";\n");
            sb.append("  }\n  @Override public ").append(rootType).append(" getRoot() { return rootView; }\n");
            // Data-bound layouts also get a lifecycle owner and accessors for each variable. The
            // setters only store the value; nothing in the views reads it.
            if (isData) {
                sb.append("  private androidx.lifecycle.LifecycleOwner lifecycleOwner;\n");
                sb.append("  public androidx.lifecycle.LifecycleOwner getLifecycleOwner() { return lifecycleOwner; }\n");
                sb.append("  public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner owner) { this.lifecycleOwner = owner; }\n");
                for (String[] v : variables) {
                    String up = Character.toUpperCase(v[1].charAt(0)) + v[1].substring(1);
                    sb.append("  private ").append(v[0]).append(' ').append(v[1]).append(";\n");
                    sb.append("  public ").append(v[0]).append(" get").append(up).append("() { return ").append(v[1]).append("; }\n");
                    sb.append("  public void set").append(up).append("(").append(v[0]).append(' ').append(v[1]).append(") { this.").append(v[1]).append(" = ").append(v[1]).append("; }\n");
                }
            }
            // The one-argument inflate passes a null parent for ordinary layouts. A merge layout
            // needs a real parent, so it gets a new FrameLayout and attaches to it.
            sb.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) { return inflate(inflater, ")
                    .append(merge ? "new android.widget.FrameLayout(inflater.getContext()), true" : "null, false").append("); }\n");
            sb.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n");
            if (merge) {
                // A merge layout is always inflated into parent with attach set to true, whatever
                // attachToParent says. It is then bound from the parent, whose findViewById
                // reaches the merged views.
                sb.append("    inflater.inflate(co.valmera.app.R.layout.").append(layout).append(", parent, true);\n");
                sb.append("    return bind(parent);\n  }\n");
            } else {
                // The root is inflated against parent without attaching, so it takes layout params
                // from that parent. It is added only when attachToParent asks for it.
                sb.append("    android.view.View root = inflater.inflate(co.valmera.app.R.layout.").append(layout).append(", parent, false);\n");
                sb.append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n");
            }
            sb.append("  public static ").append(cls).append(" bind(android.view.View rootView) {\n");
            sb.append("    return new ").append(cls).append("((").append(rootType).append(") rootView");
            for (String[] fd : fields) {
                // An included layout is bound through its own binding class, starting from the
                // view found by its id. Other fields are cast from findViewById, so a missing id
                // gives null and a view of another class throws ClassCastException when bind runs.
                if (fd[3].equals("include"))
                    sb.append(",\n        ").append(fd[0]).append(".bind(rootView.findViewById(co.valmera.app.R.id.").append(fd[2]).append("))");
                else
                    sb.append(",\n        (").append(fd[0]).append(") rootView.findViewById(co.valmera.app.R.id.").append(fd[2]).append(")");
            }
            sb.append(");\n  }\n}\n");
            Files.writeString(dir.resolve(cls + ".java"), sb.toString());
        }
        // What DataBindingUtil (stubs/androidx/databinding) asks for a layout id: the binding of its views.
        StringBuilder m = new StringBuilder("package co.valmera.app.databinding;\n\n");
        m.append("/** The bindings of the data-binding layouts by layout id, written by tools/AndroidBuild.java. */\n");
        m.append("public final class DataBinderMapperImpl {\n");
        m.append("  private DataBinderMapperImpl() {}\n");
        m.append("  public static androidx.viewbinding.ViewBinding bind(int layoutId, android.view.View root) {\n");
        // One check per data-bound layout compares the id with R.layout.<name>; any other id
        // throws IllegalArgumentException.
        for (String l : dataBound)
            m.append("    if (layoutId == co.valmera.app.R.layout.").append(l).append(") return ").append(bindingName(l)).append(".bind(root);\n");
        m.append("    throw new IllegalArgumentException(\"not a data-binding layout: \" + layoutId);\n  }\n}\n");
        Files.writeString(dir.resolve("DataBinderMapperImpl.java"), m.toString());
    }

    /**
     * Bare tag names that live in android.view. WebView maps to android.webkit, and every other
     * bare tag is taken to be in android.widget.
     */
    static final Set<String> VIEW_PKG = Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView");

    /**
     * A dotted tag is already a full class name and is kept as it is. include, fragment, view and
     * merge all bind as a plain View, and TextView gives android.widget.TextView.
     */
    static String viewType(String tag, String attrs) {
        if (tag.equals("include") || tag.equals("fragment") || tag.equals("view") || tag.equals("merge")) return "android.view.View";
        if (tag.contains(".")) return tag;
        if (VIEW_PKG.contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        return "android.widget." + tag;
    }

    /**
     * Calls camel and upper-cases the first letter, so fragment_home_list gives
     * FragmentHomeListBinding.
     */
    static String bindingName(String layout) {
        return Character.toUpperCase(camel(layout).charAt(0)) + camel(layout).substring(1) + "Binding";
    }

    /**
     * Drops each underscore and upper-cases the character after it; other characters keep their
     * case. So btn_save gives btnSave, a__b gives aB, and a trailing underscore simply disappears.
     */
    static String camel(String s) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : s.toCharArray()) {
            if (c == '_') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }

    // ---- files ----
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    /**
     * Files.walk lists a folder before its contents, so each target folder exists before files are
     * copied into it, and existing files are overwritten. Resolving the relative path as a String
     * keeps this working when source and target are on different file systems.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path d = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(d);
                else Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
