/*
 * Checks four custom views and the Glide setup under Robolectric with native graphics, each test
 * building its views on a bare activity. One test attaches a DetachingRecyclerView and then
 * removes it from its parent to see the adapter dropped. One lays out the three scrim layouts at
 * 200 by 1000, hands them insets and reads pixels back from a software draw. One draws
 * MaxTextureSizeLinearLayout on a bitmap canvas, then on a RenderNode's recording canvas, and
 * compares TextureLimits with that canvas. The last parses the manifest's Glide modules.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppViewsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity, already taken
     * through create and resume so that setContentView can attach views to its window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Attaching through the activity's window gives the view a parent; removing it from that
        // parent below is the detach that should clear the adapter.
        activity.setContentView(view);
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        assertNull(view.getAdapter());
    }

    @Test
    public void scrimLayoutsDrawTheirScrimInTheInsetsOnly() {
        // The red scrim color reaches each layout only through this attribute set, so any red
        // pixel below was drawn as scrim.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        List<ViewGroup> layouts = Arrays.<ViewGroup>asList(new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs));
        for (ViewGroup layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 1000);
            // Insets of left 10, top 50, right 20, bottom 100 on a 200 by 1000 layout give scrim
            // bands at y < 50, y >= 900, x < 10 and x >= 180.
            Rect insets = new Rect(10, 50, 20, 100);
            fitSystemWindows(layout, insets);
            // Zeroing the caller's rect before the draw means the bands can only come from insets
            // the layout kept for itself.
            insets.set(0, 0, 0, 0);
            Bitmap bitmap = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            String name = layout.getClass().getSimpleName();
            // Each pair of checks sits on either side of a band edge: (100,49) is the top band's
            // last row and (100,50) the first row inside it; (179,899) is the inner corner just
            // short of the right and bottom bands.
            assertEquals(name, Color.RED, bitmap.getPixel(100, 49));
            assertEquals(name, Color.RED, bitmap.getPixel(100, 900));
            assertEquals(name, Color.RED, bitmap.getPixel(9, 500));
            assertEquals(name, Color.RED, bitmap.getPixel(180, 500));
            // A pixel value of 0 is fully transparent: nothing is drawn between the insets, as the
            // layouts have no children or background.
            assertEquals(name, 0, bitmap.getPixel(100, 50));
            assertEquals(name, 0, bitmap.getPixel(179, 899));
        }
    }

    /**
     * Picks the call by the layout's class; any layout that is neither of the first two is cast to
     * ScrimInsetsRelativeLayout.
     */
    private static void fitSystemWindows(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) {
            ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        } else if (layout instanceof ScrimInsetsLinearLayout) {
            ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        } else {
            ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
        }
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOfAHardwareCanvasOnly() {
        // The limits are static and outlive a test, so they are reset to make the first assertion
        // depend on this run only.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
        software.layout(0, 0, 10, 10);
        // A bitmap-backed canvas is a software canvas, so the limits must stay 0, yet the layout
        // still turns drawing off afterwards.
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
        // A fresh layout still draws, which shows the willNotDraw seen above was set by the draw
        // itself.
        assertFalse(hardware.willNotDraw());
        hardware.layout(0, 0, 10, 10);
        // A RenderNode's recording canvas is hardware accelerated; drawing happens between
        // beginRecording and endRecording.
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        hardware.draw(canvas);
        node.endRecording();
        assertTrue(TextureLimits.maxWidth > 0);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        assertTrue(hardware.willNotDraw());
    }

    @Test
    public void glideLoadsTheManifestsModule() {
        // ManifestParser builds the GlideModule entries declared in the app manifest; exactly one
        // is expected, a GlideConfiguration.
        List<com.bumptech.glide.module.GlideModule> modules =
                new com.bumptech.glide.module.ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
