/*
 * Holds a fixed, read-only bank of exercise content as Kotlin list and map values on a single
 * object, with no methods and no mutable state, so callers can read any field in any order. The
 * Turkish content comes in three forms: plain word lists, `Pair` lists (emoji to word, synonym
 * pairs and antonym pairs), and `BankItem` lists. In the `BankItem` lists each item has a
 * question, a correct answer, a distractor list and an explanation, and some items also carry a
 * sentence marked with `__`. Every `punct` item has three distractors and every `homonyms` item
 * has two. `english` maps path strings such as `"3/ingilizce/weather"` to `Word` lists, and
 * `Map.get` returns null for any other key. The same English word can appear under more than one
 * key, even with a different Turkish meaning: `"orange"` is `"turuncu"` under colors and
 * `"portakal"` under fruits.
 */
package app.obmetro.domain

/** Static item bank for word, picture and question exercises. */
object GenData {

    // ---------- Türkçe words (easy / hard) ----------
    val wordsEasy = listOf(
        "at","el","ev","top","süt","kedi","masa","elma","okul","kuzu","araba","kalem",
        "balık","çiçek","kitap","armut","kelebek","bisiklet","öğretmen","ayakkabı",
        "kaplumbağa","dondurma"
    )
    /**
     * A word's level is set only by which list holds it, not by its length. Short entries such as
     * `"saat"`, `"kuş"` and `"ağaç"` are in this hard list, while the easy list has long ones such
     * as `"kaplumbağa"` and `"bisiklet"`. A length check would therefore not reproduce the split.
     * The easy list has 22 entries and this one has 20.
     */
    val wordsHard = listOf(
        "bilgisayar","kütüphane","kardeşlik","sorumluluk","televizyon","buzdolabı",
        "arkadaşlık","cumhuriyet","gökkuşağı","yardımlaşma","çalışkan","öğrenci",
        "sınıf","pencere","defter","saat","ağaç","kuş","tren","bayrak"
    )

    // ---------- Plural roots ----------
    val pluralRoots = listOf(
        "kalem","kitap","göz","okul","çiçek","ağaç","kuş","ev","top","kedi","bulut",
        "yıldız","köprü","masa","gemi","oyuncak","defter","şehir"
    )

    // ---------- Proper nouns ----------
    val proper = listOf(
        "Ankara","İstanbul","Atatürk","Türkiye","Ayşe","Mehmet","Karadeniz","Kızılırmak",
        "İzmir","Elif"
    )

    /**
     * These common nouns are all lowercase, while each entry in `proper` starts with an uppercase
     * letter, such as `"Ankara"` or `"Elif"`. The two lists share no word, so case alone separates
     * them. `"şehir"` also appears in `pluralRoots`, so one word can be drawn from both banks.
     */
    val common = listOf("kalem","masa","kedi","şehir","deniz","nehir","dağ","çocuk","okul","ağaç","kitap","bulut")

    // ---------- Pictures (emoji to word) ----------
    val pictures: List<Pair<String, String>> = listOf(
        "🍎" to "elma", "🐱" to "kedi", "🐟" to "balık", "🌸" to "çiçek", "🚗" to "araba",
        "📚" to "kitap", "🐶" to "köpek", "🍌" to "muz", "🌙" to "ay", "☀️" to "güneş",
        "🦁" to "aslan", "🐘" to "fil", "🍉" to "karpuz", "🐝" to "arı", "🏠" to "ev",
        "🥛" to "süt", "🐄" to "inek", "🦆" to "ördek", "🍐" to "armut", "🐭" to "fare",
        "🚂" to "tren", "⚽" to "top", "🦉" to "baykuş", "🐑" to "koyun", "🍇" to "üzüm",
        "🐍" to "yılan", "🦊" to "tilki", "🐸" to "kurbağa", "🧀" to "peynir", "🐢" to "kaplumbağa"
    )

    // ---------- Synonyms (word pairs) ----------
    val synonyms: List<Pair<String, String>> = listOf(
        "kelime" to "sözcük", "misafir" to "konuk", "cevap" to "yanıt", "okul" to "mektep",
        "öğrenci" to "talebe", "yıl" to "sene", "ad" to "isim", "siyah" to "kara",
        "beyaz" to "ak", "kırmızı" to "al", "doktor" to "hekim", "hediye" to "armağan",
        "şehir" to "kent", "anı" to "hatıra", "sınav" to "imtihan", "örnek" to "misal",
        "istek" to "arzu", "ihtiyar" to "yaşlı"
    )

    // ---------- Antonyms (word pairs) ----------
    val antonyms: List<Pair<String, String>> = listOf(
        "büyük" to "küçük", "uzun" to "kısa", "sıcak" to "soğuk", "açık" to "kapalı",
        "gece" to "gündüz", "hızlı" to "yavaş", "dolu" to "boş", "ağır" to "hafif",
        "eski" to "yeni", "iyi" to "kötü", "temiz" to "kirli", "var" to "yok",
        "ıslak" to "kuru", "yaşlı" to "genç", "kolay" to "zor", "ileri" to "geri",
        "aşağı" to "yukarı", "alçak" to "yüksek", "erken" to "geç", "doğru" to "yanlış",
        "ince" to "kalın", "içeri" to "dışarı", "tatlı" to "acı", "sevinçli" to "üzgün"
    )

    // ---------- Punctuation questions ----------
    val punct: List<BankItem> = listOf(
        BankItem("Soru soran cümlelerin sonuna hangi işaret konur?", "?", listOf(".", "!", ","), "Soru soran cümlenin sonuna soru işareti (?) konur. Böylece cümlenin soru olduğu anlaşılır.", null),
        BankItem("Tamamlanmış bir cümlenin sonuna hangi işaret konur?", ".", listOf("?", ",", "!"), "Bilgi veren ve tamamlanmış cümlenin sonuna nokta (.) konur.", null),
        BankItem("Sevinç, korku ya da şaşkınlık anlatan cümlenin sonuna hangi işaret konur?", "!", listOf(".", "?", ","), "Sevinç, korku ya da şaşkınlık bildiren cümlenin sonuna ünlem (!) konur.", null),
        BankItem("Sıralanan kelimeleri birbirinden ayırmak için hangi işaret kullanılır?", "Virgül", listOf("Nokta", "Soru işareti", "Ünlem"), "Sıralanan sözcüklerin arasına virgül (,) konur. Örneğin: elma, armut, muz.", null),
        BankItem("Özel isimlere gelen ekleri ayırmak için hangi işaret kullanılır?", "Kesme işareti", listOf("Virgül", "Nokta", "Ünlem"), "Özel isimlere gelen ekleri ayırmak için kesme işareti (') kullanırız. Örneğin Ali'nin, Ankara'da.", null),
        BankItem("Boşluğa hangi noktalama işareti gelmeli?", "?", listOf(".", "!", ","), "Cümle “ne zaman” diye bir şey soruyor, soru cümlesidir. Sonuna soru işareti konur.", "Okula ne zaman gideceksin__"),
        BankItem("Boşluğa hangi noktalama işareti gelmeli?", ".", listOf("?", "!", ","), "Cümle bir haber veriyor: hava güzel. Haber veren cümlenin sonuna nokta konur.", "Bugün hava çok güzel__"),
        BankItem("Boşluğa hangi noktalama işareti gelmeli?", "!", listOf("?", ".", ","), "“Eyvah” bir şaşkınlık ve telaş sözüdür. Böyle duygu bildiren cümleye ünlem (!) konur.", "Eyvah, top cama çarptı__"),
        BankItem("Boşluğa hangi noktalama işareti gelmeli?", ",", listOf("?", ".", "!"), "Sayılan şeylerin arasına virgül konur: elma, armut ve muz. İlk iki sözcük virgülle ayrılır.", "Pazardan elma__ armut ve muz aldık."),
        BankItem("Cümleye nasıl başlanır?", "Büyük harfle", listOf("Küçük harfle", "Noktayla", "Virgülle"), "Her cümle büyük harfle başlar. Böylece yeni cümlenin başladığı anlaşılır.", null),
        BankItem("Hangisi doğru yazılmıştır?", "Yazın Ankara'ya gittik.", listOf("Yazın ankara'ya gittik.", "Yazın Ankaraya gittik.", "yazın Ankara'ya gittik."), "Cümle büyük harfle başlar (Yazın) ve özel ad olan Ankara da büyük yazılır. Özel ada gelen -ya eki kesme işaretiyle ayrılır: Ankara’ya.", null),
        BankItem("Hangi cümle doğru yazılmıştır?", "Elif'in kalemi kırıldı.", listOf("Elifin kalemi kırıldı.", "elif'in kalemi kırıldı.", "Elif in kalemi kırıldı."), "Elif özel addır ve büyük harfle başlar. Özel adlara gelen ek kesme işaretiyle ayrılır: Elif’in.", null)
    )

    // ---------- Homonyms (çok anlamlı kelimeler) ----------
    val homonyms: List<BankItem> = listOf(
        BankItem("Hangi cümlede \"yüz\" sayı anlamındadır?", "Kumbaramda yüz lira var.", listOf("Yüzünü soğuk suyla yıkadı.", "Havuzda saatlerce yüzdü."), "Kumbaramdaki yüz lira ifadesinde yüz, 100 sayısıdır. Diğer cümlelerde yüz, başımızın ön bölümü ya da yüzme işi olarak geçiyor.", null),
        BankItem("Hangi cümlede \"çay\" akarsu anlamındadır?", "Yağmurdan sonra çay taştı.", listOf("Babam akşam çay içti.", "Çay bardakları yıkandı."), "Yağmurdan sonra taşan şey içecek değil, akarsudur. Çay burada küçük akarsu anlamında kullanılmış; diğer cümlelerde içecek olan çaydan söz ediliyor.", null),
        BankItem("Hangi cümlede \"gül\" çiçek anlamındadır?", "Bahçede kırmızı bir gül açtı.", listOf("Bu fıkraya sen de gül.", "Fotoğraf çekerken gül biraz."), "Bahçede açan kırmızı bir gül, çiçektir. Diğer cümlelerde gül, gülmek eylemidir.", null),
        BankItem("Hangi cümlede \"dil\" konuşulan lisan anlamındadır?", "Teyzem üç dil biliyor.", listOf("Sıcak çorba dilimi yaktı.", "Kedi dilini çıkardı."), "Üç dil bilmek, üç ayrı konuşulan lisanı bilmek demektir. Diğer cümlelerde dil, ağızdaki organdır.", null),
        BankItem("Hangi cümlede \"at\" bir hayvanı anlatır?", "At çayırda koşuyordu.", listOf("Çöpü çöp kutusuna at.", "Topu bana at."), "Çayırda koşan at bir hayvandır. Diğer cümlelerde at, atmak eyleminin emir hâlidir.", null),
        BankItem("Hangi cümlede \"ay\" gök cismi anlamındadır?", "Gökyüzünde ay parlıyordu.", listOf("Bir yıl on iki aydır.", "Bu ay doğum günüm var."), "Gökyüzünde parlayan ay bir gök cismidir. Diğer cümlelerde ay, zaman birimidir.", null),
        BankItem("Hangi cümlede \"yaş\" ıslak anlamındadır?", "Yağmurdan sonra çimenler yaş oldu.", listOf("Kardeşim yedi yaşında.", "Dedem seksen yaşına girdi."), "Yağmurdan sonra çimenin ıslanması yaş (ıslak) anlamıdır. Diğer cümlelerde yaş, yılla ölçülen yaşı anlatır.", null),
        BankItem("Hangi cümlede \"kara\" siyah anlamındadır?", "Gökyüzünü kara bulutlar kapladı.", listOf("Gemi sonunda karaya ulaştı.", "Kara yolu ile seyahat ettik."), "Kara bulutlar, siyah bulutlar demektir. Diğer cümlelerde kara, denizin karşıtı olan toprak parçasıdır.", null)
    )

    // ---------- English words per topic path ----------
    val english: Map<String, List<Word>> = mapOf(
        "2/ingilizce/words" to listOf(
            Word("hello","merhaba","👋"), Word("goodbye","hoşça kal","👋"), Word("taxi","taksi","🚕"),
            Word("hamburger","hamburger","🍔"), Word("pizza","pizza","🍕"), Word("football","futbol","⚽"),
            Word("television","televizyon","📺"), Word("radio","radyo","📻"), Word("bus","otobüs","🚌"),
            Word("doctor","doktor","🧑‍⚕️"), Word("chocolate","çikolata","🍫"), Word("tennis","tenis","🎾")
        ),
        "2/ingilizce/classroom" to listOf(
            Word("book","kitap","📕"), Word("pencil","kurşun kalem","✏️"), Word("bag","çanta","🎒"),
            Word("ruler","cetvel","📏"), Word("eraser","silgi",null), Word("door","kapı","🚪"),
            Word("window","pencere","🪟"), Word("chair","sandalye","🪑"), Word("desk","sıra",null),
            Word("board","tahta",null), Word("pen","tükenmez kalem","🖊️"), Word("notebook","defter","📓")
        ),
        "2/ingilizce/numbers" to listOf(
            Word("one","bir","1️⃣"), Word("two","iki","2️⃣"), Word("three","üç","3️⃣"),
            Word("four","dört","4️⃣"), Word("five","beş","5️⃣"), Word("six","altı","6️⃣"),
            Word("seven","yedi","7️⃣"), Word("eight","sekiz","8️⃣"), Word("nine","dokuz","9️⃣"),
            Word("ten","on","🔟"), Word("eleven","on bir",null), Word("twelve","on iki",null),
            Word("thirteen","on üç",null), Word("fourteen","on dört",null)
        ),
        "2/ingilizce/colors" to listOf(
            Word("red","kırmızı","🟥"), Word("blue","mavi","🟦"), Word("yellow","sarı","🟨"),
            Word("green","yeşil","🟩"), Word("orange","turuncu","🟧"), Word("purple","mor","🟪"),
            Word("black","siyah","⬛"), Word("white","beyaz","⬜"), Word("brown","kahverengi","🟫"),
            Word("pink","pembe",null), Word("gray","gri",null), Word("gold","altın rengi",null),
            Word("silver","gümüş rengi",null)
        ),
        "2/ingilizce/body" to listOf(
            Word("eye","göz","👁️"), Word("ear","kulak","👂"), Word("nose","burun","👃"),
            Word("mouth","ağız","👄"), Word("hand","el","✋"), Word("foot","ayak","🦶"),
            Word("leg","bacak","🦵"), Word("head","baş",null), Word("arm","kol","💪"),
            Word("finger","parmak",null), Word("hair","saç",null), Word("tooth","diş","🦷")
        ),
        "2/ingilizce/pets" to listOf(
            Word("cat","kedi","🐱"), Word("dog","köpek","🐶"), Word("bird","kuş","🐦"),
            Word("fish","balık","🐟"), Word("rabbit","tavşan","🐰"), Word("turtle","kaplumbağa","🐢"),
            Word("hamster","hamster","🐹"), Word("parrot","papağan","🦜"),
            Word("goldfish","japon balığı","🐠"), Word("mouse","fare","🐭"), Word("canary","kanarya",null)
        ),
        "2/ingilizce/fruits" to listOf(
            Word("apple","elma","🍎"), Word("banana","muz","🍌"), Word("orange","portakal","🍊"),
            Word("grapes","üzüm","🍇"), Word("strawberry","çilek","🍓"), Word("watermelon","karpuz","🍉"),
            Word("pear","armut","🍐"), Word("cherry","kiraz","🍒"), Word("peach","şeftali","🍑"),
            Word("lemon","limon","🍋"), Word("melon","kavun","🍈"), Word("kiwi","kivi","🥝")
        ),
        "2/ingilizce/animals" to listOf(
            Word("lion","aslan","🦁"), Word("elephant","fil","🐘"), Word("monkey","maymun","🐒"),
            Word("bear","ayı","🐻"), Word("giraffe","zürafa","🦒"), Word("tiger","kaplan","🐯"),
            Word("horse","at","🐴"), Word("cow","inek","🐄"), Word("zebra","zebra","🦓"),
            Word("snake","yılan","🐍"), Word("sheep","koyun","🐑"), Word("chicken","tavuk","🐔")
        ),
        "3/ingilizce/family" to listOf(
            Word("mother","anne","👩"), Word("father","baba","👨"), Word("sister","kız kardeş",null),
            Word("brother","erkek kardeş",null), Word("grandmother","büyükanne","👵"),
            Word("grandfather","büyükbaba","👴"), Word("baby","bebek","👶"), Word("family","aile","👪"),
            Word("uncle","amca",null), Word("aunt","teyze",null), Word("cousin","kuzen",null),
            Word("parents","anne ve baba",null)
        ),
        "3/ingilizce/feelings" to listOf(
            Word("happy","mutlu","😀"), Word("sad","üzgün","😢"), Word("angry","kızgın","😠"),
            Word("tired","yorgun","😴"), Word("hungry","aç",null), Word("thirsty","susamış",null),
            Word("scared","korkmuş","😨"), Word("bored","sıkılmış",null), Word("excited","heyecanlı",null),
            Word("sleepy","uykulu",null), Word("surprised","şaşkın","😮"), Word("shy","utangaç",null)
        ),
        "3/ingilizce/toys" to listOf(
            Word("ball","top","⚽"), Word("doll","oyuncak bebek","🪆"), Word("kite","uçurtma","🪁"),
            Word("teddy bear","oyuncak ayı","🧸"), Word("puzzle","yapboz","🧩"), Word("car","araba","🚗"),
            Word("balloon","balon","🎈"), Word("robot","robot","🤖"), Word("yo-yo","yoyo","🪀"),
            Word("marbles","misketler",null), Word("jump rope","atlama ipi",null),
            Word("board game","masa oyunu","🎲")
        ),
        "3/ingilizce/house" to listOf(
            Word("kitchen","mutfak",null), Word("bedroom","yatak odası","🛏️"), Word("bathroom","banyo","🛁"),
            Word("living room","oturma odası","🛋️"), Word("garden","bahçe","🌷"), Word("house","ev","🏠"),
            Word("table","masa",null), Word("bed","yatak","🛏️"), Word("sofa","kanepe","🛋️"),
            Word("lamp","lamba",null), Word("mirror","ayna",null), Word("carpet","halı",null)
        ),
        "3/ingilizce/city" to listOf(
            Word("hospital","hastane","🏥"), Word("school","okul","🏫"), Word("park","park","🏞️"),
            Word("bank","banka","🏦"), Word("library","kütüphane","📚"), Word("bakery","fırın","🥖"),
            Word("museum","müze","🏛️"), Word("zoo","hayvanat bahçesi","🦓"), Word("cinema","sinema","🎦"),
            Word("pharmacy","eczane","💊"), Word("post office","postane","🏤"), Word("stadium","stadyum","🏟️")
        ),
        "3/ingilizce/transport" to listOf(
            Word("bus","otobüs","🚌"), Word("train","tren","🚆"), Word("plane","uçak","✈️"),
            Word("ship","gemi","🚢"), Word("bike","bisiklet","🚲"), Word("taxi","taksi","🚕"),
            Word("car","araba","🚗"), Word("helicopter","helikopter","🚁"), Word("subway","metro","🚇"),
            Word("truck","kamyon","🚚"), Word("boat","tekne","⛵"), Word("ambulance","ambulans","🚑")
        ),
        "3/ingilizce/weather" to listOf(
            Word("sunny","güneşli","☀️"), Word("rainy","yağmurlu","🌧️"), Word("snowy","karlı","❄️"),
            Word("windy","rüzgârlı","💨"), Word("cloudy","bulutlu","☁️"), Word("hot","sıcak","🥵"),
            Word("cold","soğuk","🥶"), Word("stormy","fırtınalı","⛈️"), Word("foggy","sisli","🌫️"),
            Word("warm","ılık",null), Word("cool","serin",null), Word("rainbow","gökkuşağı","🌈")
        ),
        "3/ingilizce/nature" to listOf(
            Word("tree","ağaç","🌳"), Word("flower","çiçek","🌸"), Word("river","nehir",null),
            Word("mountain","dağ","⛰️"), Word("sea","deniz","🌊"), Word("sun","güneş","☀️"),
            Word("moon","ay","🌙"), Word("star","yıldız","⭐"), Word("lake","göl",null),
            Word("forest","orman","🌲"), Word("grass","çimen",null), Word("sky","gökyüzü",null)
        ),
        "4/ingilizce/rules" to listOf(
            Word("open the door","kapıyı aç",null), Word("close the window","pencereyi kapat",null),
            Word("sit down","otur",null), Word("stand up","ayağa kalk",null), Word("be quiet","sessiz ol",null),
            Word("listen","dinle","👂"), Word("raise your hand","elini kaldır","✋"),
            Word("come in","içeri gel",null), Word("open your book","kitabını aç","📖"),
            Word("close your book","kitabını kapat",null), Word("write your name","adını yaz",null),
            Word("look at the board","tahtaya bak",null)
        ),
        "4/ingilizce/nationality" to listOf(
            Word("Turkey","Türkiye","🇹🇷"), Word("Germany","Almanya","🇩🇪"), Word("France","Fransa","🇫🇷"),
            Word("Japan","Japonya","🇯🇵"), Word("Italy","İtalya","🇮🇹"), Word("Spain","İspanya","🇪🇸"),
            Word("England","İngiltere",null), Word("Russia","Rusya","🇷🇺"), Word("Brazil","Brezilya","🇧🇷"),
            Word("China","Çin","🇨🇳"), Word("Egypt","Mısır","🇪🇬"), Word("Canada","Kanada","🇨🇦")
        ),
        "4/ingilizce/freetime" to listOf(
            Word("play chess","satranç oynamak","♟️"), Word("ride a bike","bisiklete binmek","🚲"),
            Word("swim","yüzmek","🏊"), Word("dance","dans etmek","💃"), Word("sing","şarkı söylemek","🎤"),
            Word("draw","resim çizmek","🎨"), Word("read books","kitap okumak","📖"),
            Word("play football","futbol oynamak","⚽"), Word("play the guitar","gitar çalmak","🎸"),
            Word("watch TV","televizyon izlemek","📺"), Word("skate","paten kaymak","⛸️"),
            Word("listen to music","müzik dinlemek","🎧")
        ),
        "4/ingilizce/myday" to listOf(
            Word("wake up","uyanmak","⏰"), Word("have breakfast","kahvaltı yapmak","🍳"),
            Word("go to school","okula gitmek","🏫"), Word("brush teeth","dişleri fırçalamak","🪥"),
            Word("do homework","ödev yapmak","📝"), Word("go to bed","yatmak","🛏️"),
            Word("morning","sabah","🌅"), Word("night","gece","🌙"), Word("have lunch","öğle yemeği yemek","🍽️"),
            Word("get dressed","giyinmek",null), Word("take a shower","duş almak","🚿"),
            Word("evening","akşam","🌆")
        ),
        "4/ingilizce/jobs" to listOf(
            Word("teacher","öğretmen","🧑‍🏫"), Word("doctor","doktor","🧑‍⚕️"), Word("cook","aşçı","🧑‍🍳"),
            Word("farmer","çiftçi","🧑‍🌾"), Word("pilot","pilot","🧑‍✈️"), Word("police officer","polis memuru","👮"),
            Word("firefighter","itfaiyeci","🧑‍🚒"), Word("dentist","diş hekimi","🦷"),
            Word("nurse","hemşire",null), Word("driver","şoför",null), Word("singer","şarkıcı","🎤"),
            Word("vet","veteriner",null)
        ),
        "4/ingilizce/clothes" to listOf(
            Word("shirt","gömlek","👔"), Word("T-shirt","tişört","👕"), Word("dress","elbise","👗"),
            Word("shoes","ayakkabılar","👟"), Word("hat","şapka","👒"), Word("jacket","ceket","🧥"),
            Word("socks","çoraplar","🧦"), Word("scarf","atkı","🧣"), Word("skirt","etek",null),
            Word("trousers","pantolon","👖"), Word("gloves","eldivenler","🧤"), Word("boots","çizmeler","🥾")
        ),
        "4/ingilizce/food" to listOf(
            Word("bread","ekmek","🍞"), Word("cheese","peynir","🧀"), Word("egg","yumurta","🥚"),
            Word("milk","süt","🥛"), Word("water","su","💧"), Word("juice","meyve suyu","🧃"),
            Word("soup","çorba","🍲"), Word("cake","pasta","🍰"), Word("rice","pirinç","🍚"),
            Word("tea","çay","🍵"), Word("salad","salata","🥗"), Word("honey","bal","🍯")
        )
    )
}
