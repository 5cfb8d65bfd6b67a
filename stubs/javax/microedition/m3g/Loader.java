/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a scene description from a resource. The stand-in's files are plain text, one object a
 * line, '#' starting a comment:
 *   mesh &lt;userID&gt; &lt;submeshes&gt;   a Mesh with that many submeshes, added to the root Group
 *   anim &lt;userID&gt; &lt;end ms&gt;      an AnimationController of the last mesh, active over [0, end)
 * The root Group is returned as the only root object.
 */
public class Loader {
    /**
     * Only the text form above is parsed; a binary M3G file fails, sometimes with
     * NumberFormatException rather than IOException.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
        } finally {
            in.close();
        }
        Group root = new Group();
        Mesh mesh = null;
        int start = 0;
        String s = text.toString();
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] words = split(line);
            int userID = Integer.parseInt(words[1]);
            int value = Integer.parseInt(words[2]);
            if (words[0].equals("mesh")) {
                mesh = new Mesh(value);
                mesh.setUserID(userID);
                root.addChild(mesh);
            } else if (words[0].equals("anim") && mesh != null) {
                AnimationController controller = new AnimationController(value);
                controller.setUserID(userID);
                mesh.references.addElement(controller);
            } else {
                throw new IOException(name + ": " + line);
            }
        }
        return new Object3D[]{root};
    }

    private static String[] split(String line) throws IOException {
        String[] words = new String[3];
        int n = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                if (n == 3) {
                    throw new IOException(line);
                }
                words[n++] = line.substring(i, j);
            }
            i = j;
        }
        if (n != 3) {
            throw new IOException(line);
        }
        return words;
    }
}
