/*
 * The feeding guides shipped with the app, read offline by the feed tab's guide cards.
 */
package com.lornera.petmemo.data

object LocalKnowledge {

    data class Article(
        val title: String,
        val readingMinutes: Int,
        val summary: String,
        val body: String
    )

    private val ARTICLES = listOf(
        Article(
            title = "每日喂多少：读懂 RER 与 MER",
            readingMinutes = 3,
            summary = "静息能量 RER = 70 × 体重^0.75，再按年龄、绝育与减重阶段乘以系数得到每日需要的 MER。",
            body = "RER（静息能量需求）按 70 × 体重(kg)^0.75 计算，是毛孩安静躺着也要消耗的热量。\n\n" +
                "MER（每日维持能量）= RER × 阶段系数：成年已绝育猫约 1.2、狗约 1.5；幼年成长期猫约 2.0、狗约 2.2；减重期猫约 0.9、狗约 1.1。\n\n" +
                "零食不超过每日热量的 8%，其余按干湿粮比例分配，再除以包装上的每百克热量换算成克数。每两到四周称一次体重，按体型微调。"
        ),
        Article(
            title = "换粮七日法：慢慢来肠胃才舒服",
            readingMinutes = 4,
            summary = "新粮占比从两成逐日升到全部，便便变软就停在当前比例，拉稀或拒食则退回上一档。",
            body = "突然换粮容易引起软便、呕吐或拒食。建议用 7 天（敏感肠胃用 14 天）逐步提高新粮比例。\n\n" +
                "每天记录便便与食欲：便便成形、吃得积极就进入下一天；轻微软便或挑食就把当前比例巩固一天；" +
                "拉稀或拒食就回退一档并观察 24 小时，持续不好请咨询兽医。"
        ),
        Article(
            title = "喝够水：猫狗每日饮水参考",
            readingMinutes = 2,
            summary = "猫每千克体重约 55 ml、狗约 60 ml，湿粮里的水分也算在内。",
            body = "每日饮水参考：猫约 55 ml/kg，狗约 60 ml/kg，湿粮和罐头中的水分计入总量。\n\n" +
                "猫咪天生不爱喝水，可多放几个水碗、使用流动饮水机，或把一部分干粮换成湿粮。尿量明显减少或突然狂喝水，都值得尽早就医检查。"
        ),
        Article(
            title = "开袋后的主粮怎么存",
            readingMinutes = 2,
            summary = "开袋后尽量在六周内吃完，密封避光防潮，按每日用量估算还能吃几天。",
            body = "主粮开袋后油脂会慢慢氧化，建议在 4~6 周内吃完。保留原包装袋装进密封桶，放在阴凉干燥处。\n\n" +
                "在屯货页记录包装总量和每日用量，就能看到剩余天数，快吃完前加入购物清单，避免临时断粮。"
        )
    )

    fun getArticles(): List<Article> = ARTICLES
}
