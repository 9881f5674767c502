package m2;

import android.content.Context;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class p {

    /** Sets LTVApp.r to the "All" category (id all_id) followed by the given ones. */
    public static void a(List categories, Context context) {
        List<Object> list = new ArrayList<Object>();
        list.add(new CategoryModel("all_id", "All"));
        if (categories != null) list.addAll(categories);
        LTVApp.r = list;
    }
}
