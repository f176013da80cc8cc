package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * SDK 自身的页面宿主, 入口 Fragment 由 {@link AbsActivity.ActivityBuilder} 指定
 */
public class OperateActivity extends AbsActivity {
}
