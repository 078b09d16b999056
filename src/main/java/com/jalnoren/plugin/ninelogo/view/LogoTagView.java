/*
 * A RelativeLayout that shows one wall item's icon with an optional badge above it. The
 * constructors inflate the layout and look up both images. bind() then fills them from an
 * ADMediaBean: the icon comes from assets or from the image loader, and the badge is chosen by the
 * bean's tag. A click first notifies BaseAdWallMainView and then passes the bean and its position
 * to the action handler.
 */
package com.jalnoren.plugin.ninelogo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.managers.BBImageLoader;
import com.jalnoren.plugin.ninelogo.R;
import com.jalnoren.plugin.ninelogo.handler.AdWallItemActionHandler;
import com.jalnoren.utils.BitmapUtil;

public class LogoTagView extends RelativeLayout {

    private ImageView tagImage;
    private ImageView iconImage;

    public LogoTagView(Context context) {
        this(context, null);
    }

    public LogoTagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        // Lets child views draw outside this layout's bounds.
        setClipChildren(false);
        inflate(getContext(), R.layout.wall_view_layout_logo_tag_view, this);

        tagImage = findViewById(R.id.ivTag);
        iconImage = findViewById(R.id.ivIcon);
    }

    public void bind(AdWallItemActionHandler actionHandler, ADMediaBean adMediaBean, int position) {
        // findViewById returns null when the inflated layout lacks the id, so each image is filled
        // only if it was found.
        if (iconImage != null) {
            String path = adMediaBean.getLocalImagePath();
            // A null or empty path leaves whatever image the icon already showed.
            if (!TextUtils.isEmpty(path)) {
                // Built-in images are bundled in assets, others are loaded by path
                if (path.startsWith("res/img/")) {
                    iconImage.setImageBitmap(BitmapUtil.getBitmapFromAssets(path));
                } else {
                    BBImageLoader.loadImage(iconImage, path);
                }
            }
        }

        if (tagImage != null) {
            if (TextUtils.equals(adMediaBean.getTag(), "1")) {
                tagImage.setImageResource(R.drawable.ic_google_logo_new);
            } else if (TextUtils.equals(adMediaBean.getTag(), "2")) {
                tagImage.setImageResource(R.drawable.ic_google_logo_hot);
            } else {
                // Any other tag, null included, clears the badge so that no badge from an earlier
                // bind stays visible.
                tagImage.setImageDrawable(null);
            }
        }

        // Each bind replaces the listener, so a click always reports the bean and position from
        // the latest bind.
        setOnClickListener((v) -> {
            onTagClicked(actionHandler, adMediaBean, position, v);
        });
    }

    private void onTagClicked(AdWallItemActionHandler actionHandler, ADMediaBean adMediaBean, int position, View v) {
        BaseAdWallMainView.notifyItemClicked();
        actionHandler.onItemClick(getContext(), adMediaBean, position);
    }

}
