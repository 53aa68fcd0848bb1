/*
 * Checks the label editor's limits: a label longer than five characters is cut with a toast, a
 * comma closes a label, and once five labels exist further text is cleared with a different toast.
 * The confirm button returns every label, the preset ones first, under "lables".
 */
package com.syvovio.smartalbum.createstory;

import static com.syvovio.smartalbum.storysquare.StoryTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syvovio.smartalbum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddLableActivityTest {

    @Before
    public void setUp() throws Exception {
        // The activity runs against a signed-in member and a reset server, as in the other story
        // tests.
        StoryFixture.signedIn();
    }

    @Test
    public void labelOverFiveLettersIsCutAndTheSixthLabelRefused() {
        // Four labels are preset, so exactly one more can be added before the limit is reached.
        Intent in = new Intent().putStringArrayListExtra("selectlable", new ArrayList<>(Arrays.asList("一", "二", "三", "四")));
        AddLableActivity act = Robolectric.buildActivity(AddLableActivity.class, in).setup().get();
        EditText edit = act.findViewById(R.id.lable_edt);

        // Six letters are trimmed to the first five, e.g. "abcdef" becomes "abcde".
        edit.setText("abcdef");
        assertEquals("abcde", edit.getText().toString());
        assertEquals("每个标签最多5个字", toast());
        // The trailing comma turns "abcde" into the fifth label.
        edit.setText("abcde,");
        // With five labels already present, new text is wiped and the limit toast is shown.
        edit.setText("more");
        assertEquals("", edit.getText().toString());
        assertEquals("最多添加5个标签", toast());

        // The result keeps the preset order and adds the new label at the end.
        act.findViewById(R.id.right_text).performClick();
        assertEquals(Arrays.asList("一", "二", "三", "四", "abcde"),
                shadowOf(act).getResultIntent().getStringArrayListExtra("lables"));
    }
}
