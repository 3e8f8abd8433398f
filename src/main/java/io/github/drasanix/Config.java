package io.github.drasanix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Archivo de configuracion del juego. Las claves gestionadas por el launcher van a un mapa;
 * todas las demas lineas (comentarios, claves desconocidas) se conservan tal cual y en su orden.
 */
final class Config
{
    static final String SAVER    = "saver";
    static final String BALANCED = "balanced";
    static final String UNLOCKED = "unlocked";

    /*
     * Las gestionadas se escriben al final, tras esta cabecera, y no en su posicion original.
     */
    private static final String HEADER =
            "# set by the launcher (profile and settings):";

    static final String[] MANAGED = {
        "NX_PROFILE",
        "NX_FPS_CAP",    /* las tres que fija el perfil */
        "NX_DISPLAY_HZ",
        "language",
        "NX_PAD_SWAP",
        "NX_MUTE",
        "NX_TOUCH_SHOW",
        "NX_TOUCH_OPACITY",
        "NX_TOUCH_SIZE",
        "resolution",
        "NX_ULTRAWIDE"
    };

    static final Set<String> MANAGED_SET = new HashSet<>(Arrays.asList(MANAGED));

    final File file;

    /* clave -> valor de las claves gestionadas */
    final Map<String, String> values = new LinkedHashMap<>();

    /* todo lo demas, por su orden */
    final List<String> other = new ArrayList<>();

    private Config(File f) { file = f; }

    /* El archivo puede no existir: entonces la configuracion queda vacia. */
    static Config load(File f)
    {
        Config c = new Config(f);

        if (!f.isFile())
            return c;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null)
                c.take(line);
        } catch (IOException ignored) {}

        /* Lineas vacias del final: se quitan para que no se acumulen con cada reescritura. */
        while (!c.other.isEmpty() && c.other.get(c.other.size() - 1).trim().isEmpty())
            c.other.remove(c.other.size() - 1);

        return c;
    }

    /* La cabecera propia se descarta, las gestionadas van a values y el resto a other. */
    private void take(String line)
    {
        // Trailing spaces and CRs are stripped so CRLF files still match the header and the keys.
        // Lines that go to other are kept unstripped.
        String bare = line.replaceAll("[\\r ]+$", "");
        String key;

        if (bare.equals(HEADER))
            return;

        key = key(bare);
        if (key != null && MANAGED_SET.contains(key)) {
            /* si una clave se repite, manda la primera */
            if (!values.containsKey(key))
                values.put(key, bare.substring(key.length() + 1));
            return;
        }
        other.add(line);
    }

    /* Lo que hay antes del primer '=', o null en comentarios y lineas sin clave. */
    private static String key(String line)
    {
        int eq = line.indexOf('=');
        // eq > 0 rejects lines that start with '='. The key is not trimmed, so "NX_MUTE =1" is not
        // managed and is kept in other.
        return eq > 0 && !line.startsWith("#") ? line.substring(0, eq) : null;
    }

    /* La gestionada, o su defecto si no esta o esta vacia. */
    String get(String key, String def)
    {
        String v = values.get(key);
        // An empty value counts as missing, e.g. "NX_FPS_CAP=" gives def.
        return v == null || v.isEmpty() ? def : v;
    }

    void set(String key, String value)
    {
        if (value == null) values.remove(key);
        else               values.put(key, value);
    }

    /* Las lineas no gestionadas como un solo texto. */
    String otherText()
    {
        StringBuilder sb = new StringBuilder();
        for (String line : other)
            sb.append(line).append('\n');
        return sb.toString();
    }

    void setOtherText(String text)
    {
        other.clear();
        /* -1 conserva las lineas vacias; el \r final de cada linea se quita */
        for (String line : text.split("\n", -1)) {
            String key;

            /* las claves gestionadas no se admiten aqui */
            key = key(line.trim());
            if (key != null && MANAGED_SET.contains(key))
                continue;
            other.add(line.replaceAll("\\r$", ""));
        }

        while (!other.isEmpty() && other.get(other.size() - 1).trim().isEmpty())
            other.remove(other.size() - 1);
    }

    /* Escribe a un .tmp y lo renombra sobre el archivo. */
    void save() throws IOException
    {
        File dir  = file.getParentFile();
        File tmp;

        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);

        // The temporary file sits in the same directory, so the rename stays on one filesystem.
        tmp = new File(dir, file.getName() + ".tmp");

        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            String value;

            for (String line : other)
                out.write(line + "\n");

            // The header is written even when values is empty. take() discards it on load, so it
            // never repeats.
            out.write(HEADER + "\n");
            // Keys are written in MANAGED order, not in the order they were set or read.
            for (String key : MANAGED)
                if ((value = values.get(key)) != null)
                    out.write(key + "=" + value + "\n");
        }

        if (!tmp.renameTo(file)) {
            /* si no se puede renombrar encima del existente, se borra el viejo y se reintenta */
            file.delete();
            if (!tmp.renameTo(file))
                throw new IOException("cannot replace " + file);
        }
    }

    /* El perfil se deduce de NX_FPS_CAP y NX_DISPLAY_HZ. */
    String profile()
    {
        // A missing or empty NX_FPS_CAP counts as "30", so it gives saver. Any other cap gives
        // unlocked unless NX_DISPLAY_HZ is exactly "40".
        if (get("NX_FPS_CAP", "30").equals("30"))
            return SAVER;

        return "40".equals(get("NX_DISPLAY_HZ", null)) ? BALANCED : UNLOCKED;
    }

    /* set(*, null) borra la clave: NX_DISPLAY_HZ solo queda con el perfil balanced. */
    void setProfile(String profile)
    {
        set("NX_PROFILE", profile);
        set("NX_FPS_CAP", profile.equals(SAVER) ? "30" : "60");
        set("NX_DISPLAY_HZ", profile.equals(BALANCED) ? "40" : null);
    }
}
