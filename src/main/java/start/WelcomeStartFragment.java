package start;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.welcome.WelcomeActivity;

/**
 * The first page of the first-run welcome; continuing hands on to the activity, which shows the
 * subscription offer or closes.
 */
public class WelcomeStartFragment extends Fragment {

    public WelcomeStartFragment() {
        super(R.layout.fragment_welcome_start);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.welcome_continue).setOnClickListener(
                v -> ((WelcomeActivity) requireActivity()).showStartupContent());
    }
}
