/*
 * Fragment base with a public tab count starting at 3.
 */
package zesty.pinout.common;

import android.support.v4.app.Fragment;

public class CommonFragment extends Fragment {

    public int tabCount = 3;
}
