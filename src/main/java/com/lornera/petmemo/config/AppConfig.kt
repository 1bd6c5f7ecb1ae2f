/*
 * Holds the app's fixed settings in one object: branding, package name, privacy and agreement page
 * URLs, filing and contact fields, and the splash countdown length in seconds. Every value is a
 * const, so it is inlined wherever it is used.
 */
package com.lornera.petmemo.config

/**
 * 应用配置汇总。
 */
object AppConfig {

    // ===== 品牌 =====
    const val APP_NAME = "毛绒萌宠喂养"
    const val PUBLISHER = "示例工作室"

    // ===== 包名 =====
    const val PACKAGE_NAME = "com.maorong.petfeed"

    // ===== 合规信息 =====
    // 隐私政策页
    const val PRIVACY_POLICY_URL = "https://apps.petfeed.example/agreement/YOUR_APP_ID/privacy"
    // 用户协议页
    const val USER_AGREEMENT_URL = "https://apps.petfeed.example/agreement/YOUR_APP_ID/user"
    // 工信部备案号
    const val ICP_NUMBER = ""
    // 联系邮箱
    const val CONTACT_EMAIL = ""

    // 启动页倒计时秒数
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
