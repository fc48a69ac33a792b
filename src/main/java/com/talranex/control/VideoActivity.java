/*
 * An empty FragmentActivity adding nothing to what it inherits.
 */
package com.talranex.control;

import androidx.fragment.app.FragmentActivity;

public class VideoActivity extends FragmentActivity {
}
