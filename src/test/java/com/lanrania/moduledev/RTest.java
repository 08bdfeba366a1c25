/*
 * Robolectric tests that check the generated R class against the packaged resources. Each test
 * reflects over R's nested classes and resolves every field's int id through the application's
 * Resources. It then asserts the type and name, the inflated view, the loaded value or the parsed
 * root tag that the id yields. Name-sorted field arrays let two resource kinds be paired by
 * position. nextTag advances an XML parser to its next start tag for the file and manifest checks.
 */
package com.lanrania.moduledev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class RTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /**
     * getDeclaredFields returns fields in no set order, so sorting by name gives a stable order
     * that the layout test needs to pair entries by index.
     */
    private static Field[] ids(Class<?> type) {
        Field[] fields = type.getDeclaredFields();
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        return fields;
    }

    @Test
    public void everyIdNamesItsOwnResource() throws Exception {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : ids(type)) {
                int id = field.getInt(null);
                // A field in R.drawable, for example, must resolve to type "drawable", and its
                // entry name must equal the field name.
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                count++;
            }
        }
        // The total over all nested classes is fixed, so adding or removing any resource fails
        // here.
        assertEquals(300 + 90 + 90 + 1 + 300 + 3, count);
    }

    @Test
    public void everyLayoutInflatesWithItsTextView() throws Exception {
        Field[] layouts = ids(R.layout.class);
        Field[] views = ids(R.id.class);
        // Pairing by sorted index needs equal counts, and the nth layout by name must hold the nth
        // id by name.
        assertEquals(layouts.length, views.length);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < layouts.length; i++) {
            View root = inflater.inflate(layouts[i].getInt(null), null);
            assertTrue(layouts[i].getName(), root.findViewById(views[i].getInt(null)) instanceof TextView);
        }
    }

    @Test
    public void stringsAndDrawablesLoad() throws Exception {
        for (Field field : ids(R.string.class)) {
            assertEquals("", context.getString(field.getInt(null)));
        }
        for (Field field : ids(R.drawable.class)) {
            assertNotNull(field.getName(), context.getDrawable(field.getInt(null)));
        }
    }

    @Test
    public void keepFileOpensAndXmlFilesParse() throws Exception {
        // Try-with-resources closes the raw stream, and the bytes are decoded with the platform
        // default charset.
        try (InputStream keep = resources.openRawResource(R.raw.android_junk_code_keep)) {
            assertTrue(new String(keep.readAllBytes()).contains("tools:keep=\"@drawable/junk_*,@layout/junk_*,@string/junk_*\""));
        }
        assertEquals("full-backup-content", nextTag(resources.getXml(R.xml.backup_rules)));
        assertEquals("data-extraction-rules", nextTag(resources.getXml(R.xml.data_extraction_rules)));
        assertEquals("paths", nextTag(resources.getXml(R.xml.file_paths)));
    }

    @Test
    public void manifestRegistersBothRulesFiles() throws Exception {
        XmlResourceParser manifest = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
        // The second call must land on application, so it has to be the first element inside
        // manifest; attribute lookups then read that tag.
        assertEquals("manifest", nextTag(manifest));
        assertEquals("application", nextTag(manifest));
        // The default 0 comes back when the attribute is absent, so a missing link fails the
        // comparison.
        assertEquals(R.xml.backup_rules, manifest.getAttributeResourceValue(ANDROID, "fullBackupContent", 0));
        assertEquals(R.xml.data_extraction_rules, manifest.getAttributeResourceValue(ANDROID, "dataExtractionRules", 0));
    }

    /**
     * Skips text, comments and end tags. At END_DOCUMENT it stops and returns getName's result, so
     * a missing tag ends the loop and fails the caller's assertion.
     */
    private static String nextTag(XmlResourceParser parser) throws Exception {
        int event;
        do {
            event = parser.next();
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT);
        return parser.getName();
    }
}
