package io.github.drasanix;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Comprueba que la carpeta de datos del juego tenga lo necesario. Este chequeo solo revisa la
 * estructura, no el contenido.
 */
final class DataCheck
{
    static final String TITLE = "Bayonetta 3";

    File root;      /* en el almacenamiento compartido o en el de la app */
    boolean shared;
    boolean folderExists;
    final List<Item> missing = new ArrayList<>();
    long cacheBytes;
    int cacheFiles;

    /* hay carpeta y no falta nada */
    boolean ready()
    {
        return folderExists && missing.isEmpty();
    }

    static final class Item
    {
        final String what, path, why;

        Item(String what, String path, String why)
        {
            this.what = what;
            this.path = path;
            this.why = why;
        }
    }

    /* La carpeta en el almacenamiento compartido. */
    static File sharedRoot()
    {
        return new File(Environment.getExternalStorageDirectory(), TITLE);
    }

    /* Se considera que hay datos si analysis/main.bin se puede leer. */
    static boolean hasData(File dir)
    {
        // Only main.bin is checked here; run() checks all three analysis files.
        return dir != null && new File(dir, "analysis/main.bin").canRead();
    }

    static File ownRoot(Context ctx)
    {
        // This can be null when external storage is unavailable; hasData accepts null.
        return ctx.getExternalFilesDir(null);
    }

    /*
     * Primero la ruta guardada en data_root.txt, luego la carpeta propia de la app y, si ninguna
     * tiene datos, la compartida.
     */
    static File chooseRoot(Context ctx)
    {
        File root = null;

        // Only the first line is read. A missing or unreadable file is ignored silently.
        try (BufferedReader br = new BufferedReader(
                new FileReader(new File(ctx.getFilesDir(), "data_root.txt")))) {
            String line = br.readLine();
            if (line != null && !line.trim().isEmpty())
                root = new File(line.trim());
        } catch (Exception e) {
        }

        // A saved path without data is ignored rather than reported.
        if (root != null && hasData(root))
            return root;

        File own = ownRoot(ctx);
        if (hasData(own)) return own;

        // The shared root is returned even without data, so run() reports what is missing there.
        return sharedRoot();
    }

    /* Anota lo que falta y suma la cache de pipelines. */
    static DataCheck run(Context ctx)
    {
        DataCheck r = new DataCheck();
        File[] cache;

        r.root = chooseRoot(ctx);
        r.shared = r.root.equals(sharedRoot());
        // With no folder, missing stays empty; ready() is false through folderExists alone.
        if (!(r.folderExists = r.root.isDirectory()))
            return r;

        String[] analysis = {"main", "subsdk0", "sdk"};

        for (String name : analysis) {
            if (!new File(r.root, "analysis/" + name + ".bin").canRead())
                r.missing.add(new Item("Game code", "analysis/" + name + ".bin",
                        "made from the game's ExeFS by the setup tools"));
        }

        /* basta con que extract/romfs no este vacia */
        String[] romfs = new File(r.root, "extract/romfs").list();
        // list() is null when the path is not a directory or cannot be read.
        if (romfs == null || romfs.length == 0)
            r.missing.add(new Item("RomFS", "extract/romfs/",
                    "the game's RomFS, extracted from your dump"));

        if (!new File(r.root, "spirv/results.tsv").canRead())
            r.missing.add(new Item("Shaders", "spirv/",
                    "the translated shaders: without them nothing is drawn"));

        /* cache de pipelines: los pipelines_*.bin de la raiz */
        cache = r.root.listFiles(
                (dir, name) -> name.startsWith("pipelines_") && name.endsWith(".bin"));
        // Only the root is searched, not subfolders; a failed listing is treated as an empty
        // cache.
        if (cache != null) {
            for (File f : cache) {
                r.cacheBytes += f.length();
                r.cacheFiles++;
            }
        }

        return r;
    }

    /* La ruta para mostrar. */
    String rootLabel()
    {
        return shared ? "Internal storage/" + TITLE : root.getAbsolutePath();
    }

    /* Tamaño legible en GB, MB o KB (minimo 1 KB). */
    static String size(long bytes)
    {
        // Units are binary, e.g. 1610612736 bytes gives "1.5 GB".
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.1f GB", bytes / (double)(1L << 30));
        if (bytes >= 1L << 20) return String.format(Locale.US, "%.1f MB", bytes / (double)(1L << 20));
        // The shift truncates and the minimum is 1, so 0 and 2047 bytes both give "1 KB".
        return String.format(Locale.US, "%d KB", Math.max(1, bytes >> 10));
    }
}
