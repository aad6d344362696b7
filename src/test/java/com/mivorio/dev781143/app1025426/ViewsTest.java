/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic size and its
 * fittingMode, widthRatio and relativeTo attributes. It also checks that DetachingRecyclerView
 * drops its adapter when removed from its window, and that Glide finds GlideConfiguration in the
 * manifest and applies its decode format. Sizes are fixed with exact measure specs, so any
 * difference in the result comes from the view's own onMeasure.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The intrinsic width and height are the only sizes the view takes from its drawable.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * A null argument leaves that attribute out, so the view's default applies.
     */
    private static AspectRatioImageView view(String fittingMode, String widthRatio, String relativeTo) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fittingMode != null) builder.addAttribute(R.attr.fittingMode, fittingMode);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (relativeTo != null) builder.addAttribute(R.attr.relativeTo, relativeTo);
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    }

    /**
     * Both specs are EXACTLY, so a result that differs from them shows the view overriding its
     * parent.
     */
    private static void measure(View v, int width, int height) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void rowImageFitsBothSidesAndKeepsTheRatio() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.audio_list_row_audio586533, null);
        AspectRatioImageView image = (AspectRatioImageView) row.findViewById(R.id.row_image);
        // Fitting both sides takes the smaller scale: min(200/50, 100/50) = 2 gives 100 by 100.
        image.setImageDrawable(drawable(50, 50));
        measure(image, 200, 100);
        assertEquals(100, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void fitWidthOrHeightFollowsTheOtherSide() {
        AspectRatioImageView width = view("width", null, null);
        width.setImageDrawable(drawable(600, 400));
        // Width mode keeps the width of 300 and ignores the height spec: 300 * 400 / 600 = 200.
        measure(width, 300, 1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        height.setImageDrawable(drawable(50, 20));
        // Height mode keeps the height of 100: 100 * 50 / 20 = 250.
        measure(height, 1000, 100);
        assertEquals(250, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheWidthByItsRatio() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the 400 used for the cap comes only from these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        // relativeTo is looked up through the parents, past middle, to the view with the recycler
        // id.
        AspectRatioImageView image = view("width", "0.5", "@id/recycler");
        // The horizontal padding (10 + 10) is taken off the capped width.
        image.setPadding(10, 0, 10, 0);
        image.setImageDrawable(drawable(90, 45));
        middle.addView(image);
        measure(image, 500, 1000);
        // cap 400 * 0.5 - 20 = 180 wide, so the height is 180 * 45 / 90 = 90
        assertEquals(90, image.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableTheSpecsAreKept() {
        // With no drawable there is no ratio to keep.
        AspectRatioImageView image = view("width", null, null);
        measure(image, 120, 80);
        assertEquals(120, image.getMeasuredWidth());
        assertEquals(80, image.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        // setup gives the activity a window, so adding the list attaches it and removing it
        // detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        content.addView(list);
        assertNotNull(list.getAdapter());
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
        // ManifestParser returns the GlideModule classes declared as meta-data in the manifest,
        // and exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide has no getter for this private field, so the test reads it by reflection and
        // breaks if the field is renamed; Glide.get builds the instance with the module applied.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
