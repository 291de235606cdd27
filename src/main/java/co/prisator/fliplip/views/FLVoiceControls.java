/*
 * Shows a grid of toggle buttons as a one-at-a-time picker of voice effects and reports the chosen
 * effect. The constructor inflates the layout and wires each toggle button directly inside the
 * grid to selectVoiceCell. Both user clicks and setSelectedEffect go through that method, which
 * unchecks all cells, checks one, looks up its effect in the static id map and tells the listener
 * only when the effect differs from the stored one. Register the listener before the first
 * selection if that first change must be reported.
 */
package co.prisator.fliplip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import co.prisator.fliplip.R;
import co.prisator.hbmx.AudioEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FLVoiceControls extends FrameLayout {

    /**
     * Receives this view after the selection moves to a different effect; getSelectedEffect on it
     * gives the new value.
     */
    public interface FLVoiceControlsListener {
        void onVoiceEffectSelected(FLVoiceControls view);
    }

    /* Mapping of button id -> AudioEffect */
    private static HashMap<Integer, AudioEffect> _effects = new HashMap<Integer, AudioEffect>();

    static {
        // Shared by every instance. Eleven of the fourteen effects have a button here, so CHORUS,
        // EXCITED and KAPUT can never be selected through this view.
        _effects.put(R.id.acivity_home_fliplip_voice_panel_normal, AudioEffect.NONE);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_helium, AudioEffect.HELIUM);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_robot, AudioEffect.ROBOT);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_girl, AudioEffect.GIRL);
        _effects.put(R.id.activity_home_fliplip_voice_panel_chipmunk, AudioEffect.CHIPMUNK);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_macho, AudioEffect.MACHO);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_echo, AudioEffect.ECHO);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_god, AudioEffect.GOD);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_cyborg, AudioEffect.CYBORG);
        _effects.put(R.id.acivity_home_fliplip_voice_panel_gadget, AudioEffect.GADGET);
        _effects.put(R.id.activity_home_fliplip_voice_panel_wacko, AudioEffect.WACKO);
    }

    /**
     * Starts as null, so the first selection, even of NONE, counts as a change and notifies the
     * listener.
     */
    private AudioEffect _selectedEffect;
    private FLVoiceControlsListener _listener;
    /**
     * Holds only the grid's direct ToggleButton children; buttons nested deeper get no click
     * listener and are never deselected.
     */
    private ArrayList<ToggleButton> _voiceCells;

    public FLVoiceControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fl_view_voice_controls, this, true);
        ViewGroup voiceGrid = (ViewGroup) view.findViewById(R.id.acivity_home_fliplip_voice_grid);
        voiceGrid.setVisibility(View.VISIBLE);
        _voiceCells = new ArrayList<ToggleButton>();
        for (int i = 0; i < voiceGrid.getChildCount(); i++) {
            View child = voiceGrid.getChildAt(i);
            if (child instanceof ToggleButton) {
                final ToggleButton button = (ToggleButton) child;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A ToggleButton flips its own state before this runs, so re-checking here
                        // keeps an already-checked cell checked when it is clicked, instead of
                        // leaving no cell selected.
                        selectVoiceCell((ToggleButton) view);
                    }
                });
                _voiceCells.add(button);
            }
        }
    }

    public void setSelectionListener(FLVoiceControlsListener listener) {
        _listener = listener;
    }

    public AudioEffect getSelectedEffect() {
        return _selectedEffect;
    }

    /**
     * Finds the button id mapped to the effect, then the grid cell with that id, and selects it as
     * a click would, notifying the listener if the effect changed. An effect with no mapped id or
     * no matching cell leaves everything unchanged.
     */
    public void setSelectedEffect(AudioEffect effect) {
        for (Map.Entry<Integer, AudioEffect> entry : _effects.entrySet()) {
            if (entry.getValue() == effect) {
                for (ToggleButton cell : _voiceCells) {
                    if (cell.getId() == entry.getKey()) {
                        selectVoiceCell(cell);
                        break;
                    }
                }
                break;
            }
        }
    }

    final void selectVoiceCell(ToggleButton cell) {
        // Select one at a time.
        for (ToggleButton cellToDeselect : _voiceCells) {
            cellToDeselect.setChecked(false);
        }
        cell.setChecked(true);

        // Get the selected voice effect.
        AudioEffect effect = AudioEffect.NONE;
        if (cell != null) {
            // A cell whose id is missing from the map yields null, which is stored and reported
            // like any other change.
            effect = _effects.get(cell.getId());
        }

        // Propagate the change if the selected audio effect has changed.
        if (effect != _selectedEffect) {
            _selectedEffect = effect;
            if (_listener != null) {
                _listener.onVoiceEffectSelected(this);
            }
        }
    }

}
