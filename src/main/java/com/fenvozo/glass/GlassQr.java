package com.fenvozo.glass;

import com.fenvozo.livestore.models.AppInfoModel;

import java.io.InputStream;
import java.util.List;

public class GlassQr {

    /** Highest numeric id across the stored URL list (0 if empty/unparsable). */
    public static int maxId(List<AppInfoModel.UrlModel> models) {
        if (models == null) return 0;
        int max = 0;
        for (int i = 0; i < models.size(); i++) {
            AppInfoModel.UrlModel m = models.get(i);
            try {
                // Ids that are not numbers are skipped, and the result never goes below 0.
                int id = Integer.parseInt(m.getId());
                if (id > max) max = id;
            } catch (Throwable ignored) {}
        }
        return max;
    }

    /** Reads the stream to its end and parses the text as an int (-1 on failure). */
    public static int readInt(InputStream inputStream) {
        try {
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = inputStream.read()) != -1) {
                // Each byte is taken as one character, which is enough for ASCII digits.
                sb.append((char) ch);
            }
            // Surrounding whitespace or a trailing newline is trimmed; a null stream, read error
            // or non-number gives -1.
            return Integer.parseInt(sb.toString().trim());
        } catch (Throwable t) {
            return -1;
        }
    }
}
