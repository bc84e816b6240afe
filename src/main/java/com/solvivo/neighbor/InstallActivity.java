package com.solvivo.neighbor;

import com.solvivo.neighbor.base.BaseActivity;

/**
 * Adds nothing; all behaviour comes from BaseActivity.
 */
public class InstallActivity extends BaseActivity {
}
