/*
 * Fragment whose view is just the empty_fragment layout, inflated without being attached to its
 * container.
 */
package sk.obdelio.app.kalendarpl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class EmptyFragment extends Fragment 
{
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
