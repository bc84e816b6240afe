package com.solvivo.neighbor;

import com.solvivo.neighbor.base.BaseActivity;

public class UpdateActivity extends BaseActivity {
}
