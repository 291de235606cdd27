/*
 * Shows a share menu for a video with buttons that send it to one of two external apps by package
 * name, save it to the gallery, or close the menu, and every button hides the menu first. setVideo
 * must be called before any export button is tapped, because both export paths hand _video to
 * VideoExporter and read its effects and duration in the analytics callback. show() clears the
 * exported flag and hide() only changes visibility, so didExport() tells whether an export was
 * started since the last show().
 */
package co.prisator.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import co.prisator.common.R;
import co.prisator.common.export.ExportableVideo;
import co.prisator.common.export.VideoExporter;
import co.prisator.common.logging.Analytics;

public class ShareToFacebookMenu extends LinearLayout {
    /**
     * Set by both export paths when the export is started, not when it finishes, and cleared only
     * by show().
     */
    private boolean _exported;
    private View    _container;
    ExportableVideo _video;

    public ShareToFacebookMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so hiding _container hides the
        // whole menu.
        _container = li.inflate(R.layout.view_facebook_share_menu, this, true);

        _container.findViewById(R.id.view_export_instagram).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                sendToMessengerPackage("com.instagram.android", "Instagram");
            }
        });
        _container.findViewById(R.id.view_export_fb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                sendToMessengerPackage("com.facebook.katana", "Facebook");
            }
        });
        _container.findViewById(R.id.view_export_download).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                exportMessage();
            }
        });
        _container.findViewById(R.id.view_export_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }
    
    public boolean didExport() {
        return _exported;
    }

    public void setVideo(ExportableVideo video) {
        _video = video;
    }

    public void show() {
        _exported = false;
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
    }

    /**
     * The save event is logged only from the callback handed to the exporter, not when this method
     * returns.
     */
    final void exportMessage() {
        _exported = true;
        VideoExporter exporter = new VideoExporter(getContext(), _video);
        exporter.exportToGallery(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().videoSave(_video.getVideoEffect(), _video.getAudioEffect().name(), false, _video.getVideo().getDurationMs());
            }
        });
    }

    final void sendToMessengerPackage(final String messengerPackage, final String messengerName) {
        _exported = true;
        VideoExporter exporter = new VideoExporter(getContext(), _video);
        exporter.exportToMessengerPackage(messengerPackage, true, new Runnable() {
            @Override
            public void run() {
                // Falls back to the package name when no display name is given, though both
                // callers in this class pass one.
                String app = (messengerName != null) ? messengerName : messengerPackage;
                Analytics.getInstance().videoShare(app, _video.getVideoEffect(), _video.getAudioEffect().name(), false, _video.getVideo().getDurationMs());
            }
        });
    }
}
