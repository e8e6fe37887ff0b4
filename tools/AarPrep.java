import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by the pom at generate-sources): puts the AARs' classes on the class paths, compiles the
 * app's and the libraries' resources with Debian's aapt into the resource apk and R classes, and merges the
 * manifests, so that javac and Robolectric see the app as an Android build would give it.
 * Arguments are key=value pairs (see the pom).
 */
public class AarPrep {
    static Map<String, String> arg = new HashMap<>();
    static Path out;

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            arg.put(a.substring(0, i), a.substring(i + 1));
        }
        out = Paths.get(arg.get("out"));
        List<Path> aars = readClasspath(arg.get("aars"));
        List<Path> testAars = readClasspath(arg.get("testAars"));
        testAars.removeAll(aars);

        List<Lib> libs = new ArrayList<>();
        for (Path aar : aars) libs.add(unpack(aar, out.resolve("classes")));
        for (Path aar : testAars) unpack(aar, out.resolve("test-classes"));

        Path stubApk = frameworkStub();
        Map<String, String> macros = new HashMap<>();
        for (Lib lib : libs) if (lib.res != null) collectMacros(lib.res, macros);
        List<Path> resDirs = new ArrayList<>();
        int n = 0;
        for (Lib lib : libs) {
            if (lib.res == null) continue;
            Path dst = out.resolve("aar-res").resolve(String.format("%03d-%s", ++n, lib.name));
            rewriteRes(lib.res, dst, macros);
            resDirs.add(dst);
        }
        Path manifest = out.resolve("AndroidManifest.xml");
        mergeManifests(Paths.get(arg.get("manifest")), libs, manifest);
        runAapt(manifest, resDirs, libs, stubApk);
        writeLibraryR(libs);
    }

    static class Lib {
        String name;
        Path dir, res;
        String pkg;
    }

    static List<Path> readClasspath(String file) throws IOException {
        List<Path> list = new ArrayList<>();
        String text = Files.readString(Paths.get(file)).trim();
        if (text.isEmpty()) return list;
        for (String p : text.split(File.pathSeparator)) list.add(Paths.get(p));
        return list;
    }

    static Lib unpack(Path aar, Path classes) throws IOException {
        Lib lib = new Lib();
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        lib.dir = out.resolve("aar").resolve(lib.name);
        Path stamp = lib.dir.resolve(".unpacked");
        if (!Files.exists(stamp)) {
            deleteTree(lib.dir);
            unzip(aar, lib.dir, null);
            Files.createDirectories(classes);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(lib.dir.resolve("classes.jar"))) jars.add(lib.dir.resolve("classes.jar"));
            Path libsDir = lib.dir.resolve("libs");
            if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) unzip(jar, classes, name -> !name.startsWith("META-INF/"));
            Files.writeString(stamp, "");
        }
        Path res = lib.dir.resolve("res");
        if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) {
            if (s.findAny().isPresent()) lib.res = res;
        }
        Path mf = lib.dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(mf));
            if (m.find()) lib.pkg = m.group(1);
        }
        return lib;
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zip, Path dst, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory() || (filter != null && !filter.accept(e.getName()))) continue;
                Path p = dst.resolve(e.getName()).normalize();
                if (!p.startsWith(dst)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    // ---- framework ids that API 29's framework-res lacks, pinned to their API 35 values ----

    static Path frameworkStub() throws Exception {
        Path apk = out.resolve("framework-stub.apk");
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+?):");
        for (String line : exec(List.of("aapt", "d", "resources", arg.get("framework")), true).split("\n")) {
            Matcher m = spec.matcher(line);
            if (m.find()) known.add(m.group(1) + "/" + m.group(2));
        }
        Path dir = out.resolve("framework-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(arg.get("androidAll")).toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            for (String type : List.of("attr", "color", "string", "id", "bool", "dimen", "drawable", "array", "integer")) {
                Class<?> c = Class.forName("android.R$" + type, false, cl);
                Map<Integer, Integer> typeCodes = new HashMap<>();
                for (Field f : c.getFields())
                    if (f.getType() == int.class) typeCodes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
                int typeCode = Collections.max(typeCodes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Field f : c.getFields()) {
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    if (known.contains(type + "/" + f.getName())) continue;
                    int id = f.getInt(null);
                    // resources behind feature flags sit in types of their own; no library names them
                    if (((id >> 16) & 0xff) != typeCode) continue;
                    String name = f.getName();
                    switch (type) {
                        case "attr": values.append("<attr name=\"").append(name)
                                .append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"); break;
                        case "color": case "drawable": values.append("<").append(type).append(" name=\"").append(name)
                                .append("\">#00000000</").append(type).append(">\n"); break;
                        case "string": values.append("<string name=\"").append(name).append("\"></string>\n"); break;
                        case "id": values.append("<item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                        case "bool": values.append("<bool name=\"").append(name).append("\">false</bool>\n"); break;
                        case "dimen": values.append("<dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                        case "integer": values.append("<integer name=\"").append(name).append("\">0</integer>\n"); break;
                        default: values.append("<array name=\"").append(name).append("\"/>\n");
                    }
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                }
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        exec(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), false);
        return apk;
    }

    // ---- resource rewrites for what aapt2 accepts and aapt v1 does not (same meaning) ----

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(Files.readString(p));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String expandMacros(String text, Map<String, String> macros) {
        for (int round = 0; round < 10 && text.contains("@macro/"); round++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = macros.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
            }
            m.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    static void rewriteRes(Path src, Path dst, Map<String, String> macros) throws IOException {
        deleteTree(dst);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path q = dst.resolve(src.relativize(p).toString());
                Files.createDirectories(q.getParent());
                if (!p.toString().endsWith(".xml")) {
                    Files.copy(p, q);
                    continue;
                }
                String text = Files.readString(p);
                boolean values = p.getParent().getFileName().toString().startsWith("values");
                if (values) {
                    text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    Matcher attr = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(text);
                    StringBuffer sb = new StringBuffer();
                    while (attr.find()) attr.appendReplacement(sb,
                            Matcher.quoteReplacement(attr.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    text = attr.appendTail(sb).toString();
                    text = MACRO.matcher(text).replaceAll("");
                    text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>",
                            "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                } else {
                    text = text.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(q, expandMacros(text, macros));
            }
        }
    }

    // ---- manifest merge (simplified, by android:name) ----

    static void mergeManifests(Path app, List<Lib> libs, Path dst) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(app.toFile());
        org.w3c.dom.Element root = doc.getDocumentElement();
        String appPkg = root.getAttribute("package");
        org.w3c.dom.Element application = child(root, "application");
        Set<String> removed = new HashSet<>();
        collectRemoved(root, removed);
        for (Lib lib : libs) {
            Path mf = lib.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            org.w3c.dom.Element lroot = f.newDocumentBuilder().parse(mf.toFile()).getDocumentElement();
            for (org.w3c.dom.Element e : children(lroot)) {
                String tag = e.getLocalName();
                if (tag.equals("uses-permission") || tag.equals("permission") || tag.equals("queries")) {
                    mergeInto(doc, root, e, removed, tag.equals("queries"));
                } else if (tag.equals("application")) {
                    for (org.w3c.dom.Element c : children(e)) mergeInto(doc, application, c, removed, false);
                }
            }
        }
        stripRemoveMarkers(root);
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(w));
        Files.writeString(dst, w.toString().replace("${applicationId}", appPkg));
    }

    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    static void collectRemoved(org.w3c.dom.Element e, Set<String> removed) {
        if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) removed.add(e.getAttributeNS(ANDROID, "name"));
        for (org.w3c.dom.Element c : children(e)) collectRemoved(c, removed);
    }

    static void stripRemoveMarkers(org.w3c.dom.Element e) {
        for (org.w3c.dom.Element c : children(e)) {
            if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) e.removeChild(c);
            else stripRemoveMarkers(c);
        }
    }

    static void mergeInto(org.w3c.dom.Document doc, org.w3c.dom.Element parent, org.w3c.dom.Element e,
                          Set<String> removed, boolean always) {
        String name = e.getAttributeNS(ANDROID, "name");
        if (removed.contains(name)) return;
        org.w3c.dom.Element same = null;
        if (!always && !name.isEmpty()) for (org.w3c.dom.Element c : children(parent))
            if (c.getLocalName().equals(e.getLocalName()) && name.equals(c.getAttributeNS(ANDROID, "name"))) same = c;
        if (same == null) {
            org.w3c.dom.Element copy = (org.w3c.dom.Element) doc.importNode(e, true);
            for (org.w3c.dom.Element c : children(copy))
                if (removed.contains(c.getAttributeNS(ANDROID, "name"))) copy.removeChild(c);
            parent.appendChild(copy);
        } else {
            for (org.w3c.dom.Element c : children(e)) mergeInto(doc, same, c, removed, false);
        }
    }

    static org.w3c.dom.Element child(org.w3c.dom.Element e, String tag) {
        for (org.w3c.dom.Element c : children(e)) if (c.getLocalName().equals(tag)) return c;
        return null;
    }

    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> list = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) list.add((org.w3c.dom.Element) n);
        return list;
    }

    // ---- aapt and the R classes ----

    static void runAapt(Path manifest, List<Path> resDirs, List<Lib> libs, Path stubApk) throws Exception {
        Path gen = out.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString(), "--output-text-symbols", out.toString(),
                "--min-sdk-version", arg.get("minSdk"), "--target-sdk-version", arg.get("targetSdk"),
                "-I", arg.get("framework"), "-I", stubApk.toString()));
        Path appRes = Paths.get(arg.get("appRes"));
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        Path appAssets = Paths.get(arg.get("appAssets"));
        if (Files.isDirectory(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
        for (Lib lib : libs) {
            Path assets = lib.dir.resolve("assets");
            if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        }
        exec(cmd, false);
    }

    static void writeLibraryR(List<Lib> libs) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] w = line.split(" ", 4);
            if (w.length == 4) ids.put(w[1] + " " + w[2], w[3]);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            Path rtxt = lib.dir.resolve("R.txt");
            if (lib.pkg == null || lib.pkg.equals(arg.get("package")) || !Files.exists(rtxt)) continue;
            TreeMap<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] w = line.split(" ", 4);
                if (w.length < 3) continue;
                String value = ids.get(w[1] + " " + w[2]);
                if (value == null) continue;
                types.computeIfAbsent(w[1], k -> new TreeMap<>()).put(w[2], (w[0].equals("int[]") ? "int[] " : "int ") + value);
            }
        }
        Path gen = out.resolve("generated-sources/r");
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package ").append(e.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String v = f.getValue();
                    if (v.startsWith("int[] ")) sb.append("    public static final int[] ").append(f.getKey())
                            .append(" = new int[] ").append(v.substring(6)).append(";\n");
                    else sb.append("    public static final int ").append(f.getKey()).append(" = ")
                            .append(v.substring(4)).append(";\n");
                }
                sb.append("  }\n");
            }
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n"));
        }
    }

    static String exec(List<String> cmd, boolean capture) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (!capture) {
            for (String line : text.split("\n")) {
                // aapt's noise about the framework stub's sparse ids is harmless
                if (line.contains("entry count inconsistent") || line.contains("is beyond type entryCount")
                        || line.contains("Package not found for resource #0101") || line.contains("is larger than entry count")
                        || line.contains("nothing matches overlay file") || line.isBlank()) continue;
                System.out.println(line);
            }
        }
        if (rc != 0) throw new IOException("failed (" + rc + "): " + String.join(" ", cmd.subList(0, 2)));
        return text;
    }
}
