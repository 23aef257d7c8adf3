// Build step run by maven-antrun with the JDK's single-file launcher.
//   aar <outDir> <aar[:aar...]>          copies classes.jar and libs/*.jar of each AAR into outDir
//   res <R.java> <srcRes> <outRes>       copies the resources and pins each one that exists to the id
//                                        R.java gives it (values/public.xml), declaring R's view ids too
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prepare {
    /**
     * Any first argument other than "aar" takes the res path, which then reads three more paths
     * from args.
     */
    public static void main(String[] args) throws Exception {
        // With no AAR list, the empty string splits into one empty piece, which the loop skips, so
        // nothing is copied.
        if (args[0].equals("aar")) aar(Paths.get(args[1]), args.length > 2 ? args[2] : "");
        else res(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
    }

    static void aar(Path out, String list) throws IOException {
        // The list is split on the platform's path separator (':' on Unix, ';' on Windows); empty
        // pieces from doubled or trailing separators are skipped just below.
        for (String aar : list.split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only the root classes.jar and any jar whose path starts with libs/ are
                    // unpacked; the AAR's resources and manifest are ignored here.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Each getNextEntry moves the stream to the next member, and Files.copy then reads only
        // that member's bytes.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // A later jar overwrites a class an earlier one wrote, so for a class name found twice
            // the last AAR in the list wins.
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads R.java into type, name and id, empties out, and copies src into out while noting which
     * resources src defines. It then writes zz_public.xml, with a fixed id for each resource that
     * is both in R and in src, and zz_ids.xml, declaring the ids of R that src does not.
     */
    static void res(Path rJava, Path src, Path out) throws IOException {
        // R.java: type -> (name -> id)
        Map<String, Map<String, String>> ids = new LinkedHashMap<>();
        String type = null;
        Matcher cls = Pattern.compile("class (\\w+) \\{").matcher("");
        // Only decimal int fields match, and each value is written as eight hex digits: 2131034112
        // becomes 0x7f050000.
        Matcher fld = Pattern.compile("public static final int (\\w+) = (\\d+);").matcher("");
        for (String line : Files.readAllLines(rJava)) {
            // A class line sets the current type: "public static final class string {" gives
            // "string". Fields of the outer R and of styleable are skipped, since styleable ints
            // are attribute indices, not ids. Types keep R.java's order, and each type's names are
            // sorted.
            if (cls.reset(line).find()) type = cls.group(1);
            else if (fld.reset(line).find() && !type.equals("styleable") && !type.equals("R"))
                ids.computeIfAbsent(type, k -> new TreeMap<>())
                        .put(fld.group(1), String.format("0x%08x", Long.parseLong(fld.group(2))));
        }
        // Sorting paths in reverse puts children before their parents, so each directory is empty
        // by the time it is deleted; the copy below needs an empty target, as Files.copy with no
        // options fails on an existing file.
        if (Files.exists(out)) try (java.util.stream.Stream<Path> s = Files.walk(out)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // what exists: type -> names as written (dots kept), keyed by R's form (dots as underscores)
        Map<String, Map<String, String>> have = new HashMap<>();
        // Longer tags come first in the alternation: \b also holds before '-', so trying "string"
        // first would read "<string-array" as a string.
        Matcher def = Pattern.compile("<(string-array|integer-array|string|color|dimen|style|attr|array|bool|integer|plurals|drawable|fraction|item)\\b([^>]*)>").matcher("");
        Matcher nameAttr = Pattern.compile("\\bname=\"([^\"]+)\"").matcher("");
        Matcher typeAttr = Pattern.compile("\\btype=\"([^\"]+)\"").matcher("");
        try (java.util.stream.Stream<Path> s = Files.walk(src)) {
            // Iterating through an Iterable, rather than forEach with a lambda, lets the body
            // throw IOException.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path rel = src.relativize(p);
                Path dst = out.resolve(rel.toString());
                // Files.walk gives a directory before its contents, so each file's target folder
                // already exists when the file is copied.
                if (Files.isDirectory(p)) { Files.createDirectories(dst); continue; }
                Files.copy(p, dst);
                // Qualifiers are dropped: "drawable-hdpi/ic.png" gives type "drawable", and files
                // at src's top level give "".
                String dir = rel.getParent() == null ? "" : rel.getParent().toString().split("-")[0];
                String file = rel.getFileName().toString();
                if (!dir.equals("values")) {
                    // A file resource is named up to its first dot: "bg.9.png" gives "bg".
                    put(have, dir, file.substring(0, file.indexOf('.')));
                    continue;
                }
                String text = new String(Files.readAllBytes(p), "UTF-8");
                // Comments are removed first, so commented-out definitions are not counted.
                text = text.replaceAll("(?s)<!--.*?-->", "");
                def.reset(text);
                while (def.find()) {
                    String tag = def.group(1), attrs = def.group(2);
                    if (!nameAttr.reset(attrs).find()) continue;
                    String name = nameAttr.group(1);
                    // string-array, integer-array and array all fall under R's single "array"
                    // type.
                    String t = tag.endsWith("array") ? "array" : tag;
                    if (tag.equals("item")) {
                        if (!typeAttr.reset(attrs).find()) continue; // a style's or an array's item
                        // <item type="id" name="x"/> counts as an id named x.
                        t = typeAttr.group(1);
                    }
                    if (name.startsWith("android:")) continue;
                    put(have, t, name);
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, String>> t : ids.entrySet()) {
            // A type that src never defines gets an empty map, so none of its names get a public
            // line, ids aside.
            Map<String, String> present = have.getOrDefault(t.getKey(), Collections.emptyMap());
            for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                // The lookup uses R's spelling and returns the name as src writes it: R's
                // Theme_App yields Theme.App.
                String name = present.get(e.getKey());
                // Every id in R is pinned under its own name; those that src does not declare as
                // an id item get one in zz_ids.xml, so that the public line has a definition to
                // refer to.
                if (t.getKey().equals("id")) {
                    name = e.getKey();
                    if (!present.containsKey(name)) idx.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
                // Names that R has but src does not define, such as library resources, get no
                // line.
                if (name == null) continue;
                pub.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(e.getValue()).append("\"/>\n");
            }
        }
        Files.createDirectories(out.resolve("values"));
        Files.write(out.resolve("values/zz_public.xml"), (pub + "</resources>\n").getBytes("UTF-8"));
        Files.write(out.resolve("values/zz_ids.xml"), (idx + "</resources>\n").getBytes("UTF-8"));
    }

    static void put(Map<String, Map<String, String>> have, String type, String name) {
        // The key swaps dots for underscores, as R's field names do. A name repeated within one
        // type overwrites the earlier entry.
        have.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
    }
}
