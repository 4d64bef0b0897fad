package com.daldavel.module.hivepromotion.impl.promotion;

/** Plays a video that a promotion page linked to, as PromotionWebVideoActivity does. */
public class PromotionVideoActivity extends PromotionWebVideoActivity {
}
