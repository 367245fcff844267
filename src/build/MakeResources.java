// Build-time generator of the game's placeholder resources: blank flat-colour art
// (game.dav + string.pac, and the loose splash PNGs), the text table lang.pac from
// lang.txt, and silent MIDI tracks (menu.mid, dead.mid).
//
// Usage: java MakeResources.java <lang.txt> <images.txt> <outDir>

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeResources {

    /**
     * Written unchanged as the whole content of each MIDI track file that main produces.
     */
    static final byte[] SILENT_MIDI = {
        0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
        0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0
    };

    /**
     * Expects exactly three arguments; otherwise it prints usage and exits with status 2 before
     * any file is touched.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java MakeResources.java <lang.txt> <images.txt> <outDir>");
            System.exit(2);
        }
        // Set before the first BufferedImage or ImageIO use so that image encoding runs without a
        // display.
        System.setProperty("java.awt.headless", "true");
        File out = new File(args[2]);
        // Creates outDir and any missing parents so the later FileOutputStreams can open files
        // inside it.
        out.mkdirs();
        writeLang(readLines(args[0]), new File(out, "lang.pac"));
        writeImages(readLines(args[1]), out);
        for (String track : new String[] {"menu.mid", "dead.mid"}) {
            try (OutputStream os = new FileOutputStream(new File(out, track))) {
                os.write(SILENT_MIDI);
            }
        }
    }

    // Non-blank lines that are not # comments.
    static List<String> readLines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) {
                // The # test runs on the untrimmed line, so an indented "#" line is kept as data.
                if (!s.trim().isEmpty() && !s.startsWith("#")) lines.add(s);
            }
        }
        return lines;
    }

    // lang.pac: int N, then N writeUTF strings; entry i is id i+1.
    static void writeLang(List<String> lines, File file) throws IOException {
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = line.substring(eq + 1).replace("\\n", "\n");
            // put returns the earlier text for that id, so a non-null result means the id appeared
            // twice.
            if (text.isEmpty() || texts.put(id, text) != null)
                throw new IOException("empty or repeated text id " + id);
        }
        // An empty list makes Collections.max throw NoSuchElementException; otherwise n is the
        // highest id and every id from 1 to n must be present, e.g. ids 1, 2 and 4 fail at 3.
        int n = Collections.max(texts.keySet());
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file))) {
            os.writeInt(n);
            // Entries are written in id order, not file order, so the position in lang.pac always
            // matches id minus one.
            for (int id = 1; id <= n; id++) {
                if (!texts.containsKey(id)) throw new IOException("missing text id " + id);
                os.writeUTF(texts.get(id));
            }
        }
    }

    // images.txt lines: "name w h", "prefix a..b w h" (prefix+a .. prefix+b),
    // or "/file.png w h" for a loose file next to the blob archive.
    static void writeImages(List<String> lines, File out) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> pngs = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            // Width and height always come from the last two fields, whatever form the line has.
            int w = Integer.parseInt(f[f.length - 2]), h = Integer.parseInt(f[f.length - 1]);
            if (f[0].startsWith("/")) {
                try (OutputStream os = new FileOutputStream(new File(out, f[0].substring(1)))) {
                    os.write(png(f[0], w, h));
                }
            } else if (f.length == 4) {
                String[] range = f[1].split("\\.\\.");
                // Both ends are inclusive: "tile 1..3 16 16" yields tile1, tile2 and tile3, while
                // a start above the end adds nothing.
                for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
                    names.add(f[0] + i);
                    pngs.add(png(f[0] + i, w, h));
                }
            } else {
                names.add(f[0]);
                pngs.add(png(f[0], w, h));
            }
        }
        // Only archive names are checked; loose files never enter names.
        if (new HashSet<>(names).size() != names.size()) throw new IOException("repeated image name");
        try (DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(out, "string.pac")));
             DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, "game.dav")))) {
            // Index entry i and data entry i describe the same image, so the two files must be
            // read in step; each data entry is its byte length followed by the PNG bytes.
            index.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                index.writeUTF(names.get(i));
                data.writeInt(pngs.get(i).length);
                data.write(pngs.get(i));
            }
        }
    }

    // An opaque image of one colour derived from the name.
    static byte[] png(String name, int w, int h) throws IOException {
        // Shifting right by 8 leaves 24 bits, and the OR with 0x404040 keeps each channel at least
        // 0x40, so a given name always gives the same colour.
        int rgb = (name.hashCode() * 0x9E3779B1) >>> 8 | 0x404040;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
