/*
 * Lists eight sample products in four categories, each with a key, display name, price, category
 * and drawable. demoImages maps each key to its drawable for lookup by key.
 */
package ro.dorsaren.micropos

val demoCatalog = listOf(
    DemoProduct("espresso", "Espresso", 1000, "Cafea", R.drawable.demo_espresso),
    DemoProduct("cappuccino", "Cappuccino", 1600, "Cafea", R.drawable.demo_cappuccino),
    DemoProduct("limonada", "Limonadă", 1600, "Băuturi", R.drawable.demo_limonada),
    DemoProduct("fresh", "Fresh de portocale", 2000, "Băuturi", R.drawable.demo_fresh),
    DemoProduct("croissant", "Croissant cu unt", 1400, "Patiserie", R.drawable.demo_croissant),
    DemoProduct("pain_chocolat", "Pain au chocolat", 1800, "Patiserie", R.drawable.demo_pain_chocolat),
    DemoProduct("cheesecake", "Cheesecake cu zmeură", 2400, "Desert", R.drawable.demo_cheesecake),
    DemoProduct("tarta", "Tartă cu lămâie", 2200, "Desert", R.drawable.demo_tarta),
)

/**
 * The keys are distinct, so associate loses no entry; a repeated key would keep only the last
 * image.
 */
val demoImages = demoCatalog.associate { it.key to it.image }
