/*
 * Lists every stored video with its thumbnail and duration and lets the user pick one to return to
 * the caller. The caller can pass LAYOUT to replace the screen layout and TITLE to set the action
 * bar title. Tapping a row sends the chosen video's id back in SELECTED with RESULT_OK. The up
 * button acts like back.
 */
package co.prisator.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.common.models.Video;

import java.io.File;
import java.util.List;

public class ResendActivity extends BaseActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A LAYOUT extra overrides the default layout
        int defaultLayout = R.layout.activity_resend;
        // -1 marks the extra as absent, so a layout id of -1 can't be passed. Any other value must
        // name a layout that contains activity_resend_list, since the list is used without a null
        // check.
        setContentView(getIntent().getIntExtra("LAYOUT", -1) != -1 ? getIntent().getIntExtra("LAYOUT", -1) : defaultLayout);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        String title = getIntent().getStringExtra("TITLE");
        if (title!=null) {
            getSupportActionBar().setTitle(title);
        }

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Loaded once at creation; nothing here refreshes the list while the screen stays open.
        List<Video> videos = Video.getAll();

        final ArrayAdapter<Video> adapter = new ArrayAdapter<Video>(this, R.layout.adapter_resend_video, videos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field below is rewritten to avoid showing another
                // video's data.
                if (convertView == null) {
                    convertView = View.inflate(ResendActivity.this, R.layout.adapter_resend_video, null);
                }

                ImageView thumb = (ImageView) convertView.findViewById(R.id.adapter_resend_video_thumb);

                Video video = getItem(position);
                File thumbFile = new File(video.getThumbPath());
                // The image is set only when the thumbnail file exists; otherwise a recycled row's
                // image is cleared.
                if (thumbFile.exists()) {
                    thumb.setImageURI(Uri.fromFile(thumbFile));
                } else {
                    thumb.setImageDrawable(null);
                }

                TextView primaryText = (TextView) convertView.findViewById(R.id.adapter_resend_video_primary_text);
                // If getDurationMs returns a whole number, the division truncates: 2999 ms shows
                // as 2s.
                primaryText.setText("Duration: " + video.getDurationMs()/1000 + "s");

                TextView secondaryText = (TextView) convertView.findViewById(R.id.adapter_resend_video_secondary_text);
                // The second text line is hidden on every row.
                secondaryText.setVisibility(View.GONE);

                return convertView;
            }
        };

        ListView listView = (ListView) findViewById(R.id.activity_resend_list);

        // Return the selected video's id to the caller
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Video vid = adapter.getItem(position);
                // The launching intent is reused as the result, so the caller gets its own extras
                // back plus SELECTED.
                Intent intent = getIntent();
                intent.putExtra("SELECTED", vid.getID());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        listView.setAdapter(adapter);

        // Shown in place of the list when Video.getAll() returned no videos.
        listView.setEmptyView(findViewById(R.id.activity_resend_empty_layout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didProcess = false;
        // The up arrow behaves like back instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            didProcess = true;
        } else {
            didProcess = super.onOptionsItemSelected(item);
        }
        return didProcess;
    }
}
