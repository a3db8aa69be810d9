package com.server.auditor.ssh.client.fragments.containers;

import android.support.v4.app.Fragment;

/**
 * A screen shown in the main screen's content frame.
 */
public abstract class BaseContainerFragment extends Fragment {
}
