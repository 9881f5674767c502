package p2;

import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

/** Database access. */
public class j {

    public final Realm a = Realm.getDefaultInstance();

    /**
     * The category's channels (every channel for "all_id") whose names hold the search text.
     * The profile and age have no effect while channels carry no rating.
     */
    public List<EPGChannel> m(CategoryModel category, String search, boolean profile, int age) {
        String needle = search == null ? "" : search.toLowerCase(Locale.US);
        boolean all = "all_id".equals(category.getId());
        List<EPGChannel> out = new ArrayList<EPGChannel>();
        for (EPGChannel ch : a.S(EPGChannel.class).d()) {
            if (!all && !category.getId().equals(ch.getCategory_id())) continue;
            if (ch.getName() != null && ch.getName().toLowerCase(Locale.US).contains(needle)) out.add(ch);
        }
        return out;
    }
}
