/*
 * Robolectric tests of LogoTagView placed inside a BaseAdWallMainView subclass. showWall builds a
 * resumed activity, puts a fresh item inside a counting Wall and shows the wall. Each test then
 * binds an ADMediaBean and reads back the icon bitmap and the tag drawable through the item's
 * ivIcon and ivTag views. The helpers only read what bind has set, so bind must come before
 * iconWidth or assertTag.
 */
package com.jalnoren.plugin.ninelogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.plugin.ninelogo.view.BaseAdWallMainView;
import com.jalnoren.plugin.ninelogo.view.LogoTagView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogoTagViewTest {

    /** The wall on screen, counting the item clicks it hears of. */
    static class Wall extends BaseAdWallMainView {
        /**
         * Bumped by each onItemClicked call; the click test expects exactly 1 after a single
         * performClick.
         */
        int clicks;

        Wall(Context context) {
            super(context, null);
        }

        @Override
        protected void onItemClicked() {
            clicks++;
        }
    }

    private final List<Object> handled = new ArrayList<>();
    private Activity activity;
    private Wall wall;
    private LogoTagView item;

    @Before
    public void showWall() {
        // setup() carries the activity through create, start and resume, so views attached to it
        // sit in a shown window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wall = new Wall(activity);
        item = new LogoTagView(activity);
        // The item is a child of the wall, so the click test can check that the wall hears of the
        // item's click.
        wall.addView(item);
        activity.setContentView(wall);
    }

    private static ADMediaBean bean(String path, String tag) {
        ADMediaBean bean = new ADMediaBean();
        bean.setLocalImagePath(path);
        bean.setTag(tag);
        return bean;
    }

    private int iconWidth() {
        ImageView icon = item.findViewById(R.id.ivIcon);
        // Casts to BitmapDrawable, so an icon set any other way fails here with a
        // ClassCastException rather than an assertion; both tests expect a width of 16.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    private void assertTag(Integer drawableId) {
        ImageView tag = item.findViewById(R.id.ivTag);
        if (drawableId == null) {
            assertNull(tag.getDrawable());
        } else {
            // Compares constant states, not drawables: each getDrawable call builds a new
            // Drawable, but drawables loaded from the same resource share a ConstantState.
            assertSame(activity.getDrawable(drawableId).getConstantState(), tag.getDrawable().getConstantState());
        }
    }

    /** An asset icon and the "new" tag show; a click tells the wall and hands item and position to the handler. */
    @Test
    public void bindShowsAssetIconAndTagAndClickReachesHandler() {
        ADMediaBean bean = bean("res/img/test_icon.png", "1");
        item.bind((context, clicked, position) -> handled.addAll(List.of(context, clicked, position)), bean, 4);
        assertEquals(16, iconWidth());
        assertTag(R.drawable.ic_google_logo_new);

        item.performClick();
        assertEquals(1, wall.clicks);
        assertEquals(List.of(activity, bean, 4), handled);
    }

    /** A file path icon is decoded from the file; tag "2" shows hot, any other tag none. */
    @Test
    public void fileIconAndTags() throws Exception {
        File file = File.createTempFile("icon", ".png");
        // Copies the asset into a real file, so the bean carries a filesystem path instead of an
        // asset path like "res/img/test_icon.png".
        Files.copy(activity.getAssets().open("res/img/test_icon.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        item.bind(null, bean(file.getPath(), "2"), 0);
        assertEquals(16, iconWidth());
        assertTag(R.drawable.ic_google_logo_hot);
        // Rebinds the same item; tag "3" must clear the hot tag that the previous bind left.
        item.bind(null, bean(null, "3"), 0);
        assertTag(null);
        file.delete();
    }
}
