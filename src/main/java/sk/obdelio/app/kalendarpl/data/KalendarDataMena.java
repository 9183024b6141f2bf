/*
 * Holds a fixed table of Polish name-day names, one string per calendar day, for lookup by day
 * number; the class has no methods, so callers index the array directly.
 */
package sk.obdelio.app.kalendarpl.data;

/**
 * Acts only as a holder for static data and keeps no per-instance state, so creating an instance
 * adds nothing beyond the shared static array.
 */
public class KalendarDataMena {
    /**
     * The array is indexed from zero, while the trailing counters on the entries number days from
     * one, so day n of the year is read as mena[n - 1]: 1 January gives index 0 ("Mieczysława,
     * Mieszka") and day 6 gives index 5 ("Kacpra, Melchiora, Baltazara"). The numbering reaches
     * 366, so the table follows a leap year. In a common year, LocalDate.getDayOfYear() returns 60
     * for 1 March, and 60 - 1 lands on the slot a leap year uses for 29 February. Entries keep the
     * names in Polish genitive form, separated by a comma and a space, so splitting on ", " yields
     * the individual names.
     */
    public final static String[] mena= new String[]{
            "Mieczysława, Mieszka",         //1
            "Izydora, Makarego, Grzegorza",
            "Danuty, Genowefy",
            "Anieli, Eugeniusza",
            "Edwarda, Szymona",
            "Kacpra, Melchiora, Baltazara",   //6
            "Juliana, Lucjana",
            "Seweryna, Teofila",
            "Adriana, Marceliny, Juliana",
            "Jana, Wilhelma, Danuty",
            "Matyldy, Honoraty",          //11
            "Benedykta, Arkadiusza",
            "Weroniki, Bogumiły",
            "Feliksa, Hilarego, Niny",
            "Pawła, Izydora",
            "Marcelego, Włodzimierza",           //16
            "Antoniego, Rościsława, Jana",
            "Krystyny, Małgorzaty",
            "Henryka, Mariusza, Marty",
            "Fabiana, Sebastiana",
            "Agnieszki, Jarosława",          //21
            "Anastazego, Wincentego",
            "Ildefonsa, Rajmunda",
            "Rafała, Tymoteusza",
            "Pawła, Miłosza",
            "Wandy, Pauli",         //26
            "Jerzego, Przybysława",
            "Walerego, Karola",
            "Zdzisława, Franciszka",
            "Macieja, Martyny",
            "Jana, Marceliny",          //31
            "Brygidy, Winanda",
            "Marii, Mirosława, Kornela",
            "Błażeja, Oskara",
            "Andrzeja, Weroniki",
            "Agaty, Adelajdy, Jakuba",        //36
            "Doroty, Tytusa",
            "Ryszarda, Teodora",
            "Hieronima, Sebastiana",
            "Cyryla, Apolonii",
            "Jacka, Scholastyki, Elwiry",   //41
            "Grzegorza, Lucjana",
            "Eulalii, Modesta, Damiana",
            "Grzegorza, Katarzyny",
            "Walentego, Cyryla, Metodego",
            "Faustyna, Jowity",                 //46
            "Danuty, Julianny",
            "Aleksego, Łukasza",
            "Szymona, Konstancji",
            "Konrada, Arnolda",
            "Leona, Ludomira",              //51
            "Eleonory, Feliksa",
            "Marty, Małgorzaty",
            "Romany, Damiana",
            "Macieja, Marka",
            "Wiktora, Cezarego",                //56
            "Mirosława, Aleksandra",
            "Gabriela, Anastazji, Auksencji",
            "Romana, Ludomira, Makarego",
            "Antonii, Oswalda, Romana",
            "Antoniego, Radosława",         //61
            "Heleny, Pawła, Krzysztofa",
            "Tycjana, Kunegundy, Maryny",
            "Kazimierza, Arkadiusza, Eugeniusza",
            "Fryderyka, Adriana",
            "Róży, Wiktora",                    //66
            "Pawła, Tomasza, Felicyty",
            "Beaty, Wincentego",
            "Katarzyny, Franciszki",
            "Cypriana, Marcelego, Aleksandra",
            "Konstantego, Benedykta",           //71
            "Bernarda, Grzegorza",
            "Bożeny, Krystyny",
            "Leona, Matyldy",
            "Ludwiki, Klemensa",
            "Izabeli, Hilarego",                //76
            "Zbigniewa, Patryka",
            "Cyryla, Edwarda, Anzelma",
            "Józefa, Bogdana",
            "Eufemii, Klaudii",
            "Benedykta, Ludomira, Mikołaja",       //81
            "Bogusława, Katarzyny",
            "Feliksa, Pelagii",
            "Marka, Gabriela",
            "Marioli, Marii, Wienczysława",
            "Teodora, Emanuela, Larysy",       //86
            "Lidii, Ernesta",
            "Renaty, Joanny",
            "Wiktoryna, Marka",
            "Anieli, Leonarda",
            "Beniamina, Balbiny, Gwidona",       //91
            "Zbigniewa, Grażyny, Teodory",
            "Franciszka, Urbana",
            "Ryszarda, Sykstusa",
            "Benedykta, Izydora",
            "Ireny, Wincentego",    //96
            "Celestyny, Wilhelma",
            "Donata, Hermana",
            "Dionizego, Januarego",
            "Marii, Marcelego",
            "Michała, Makarego, Daniela",       //101
            "Leona, Filipa",
            "Juliusza, Wiktora",
            "Przemysława, Hermenegildy",
            "Justyny, Waleriana",
            "Anastazji, Olimpii",           //106
            "Julii, Benedykta, Bernadety",
            "Roberta, Klary",
            "Bogusławy, Alicji",
            "Leontyny, Irydiona",
            "Czesława, Agnieszki",          //111
            "Feliksa, Anzelma",
            "Leona, Łukasza, Wanesy",
            "Jerzego, Wojciecha",
            "Grzegorza, Aleksandra, Horacego",
            "Marka, Jarosława",             //116
            "Marii, Marzeny",
            "Zyty, Teofila, Piotra",
            "Pawła, Walerii",
            "Ryty, Bogusława",
            "Mariana, Katarzyny",   //121
            "Józefa, Jeremiasza",
            "Anatola, Zygmunta, Atanazego",
            "Marii, Aleksandra",
            "Moniki, Floriana",
            "Ireny, Waldemara",         //126
            "Jana, Judyty, Filipa",
            "Benedykta, Gizeli",
            "Stanisława, Dezyderii",
            "Bożydara, Grzegorza",
            "Izydora, Antoniny",        //131
            "Franciszka, Ignacego",
            "Dominika, Pankracego, Joanny",
            "Roberta, Serwacego",
            "Bonifacego, Dobiesława",
            "Zofii, Nadziei, Jana",     //136
            "Andrzeja, Jędrzeja",
            "Weroniki, Sławomira",
            "Feliksa, Aleksandry",
            "Piotra, Mikołaja, Iwa",
            "Bernarda, Bazylego",       //141
            "Wiktora, Tymoteusza",
            "Julii, Heleny",
            "Iwony, Dezyderego",
            "Joanny, Zuzanny",
            "Urbana, Grzegorza",        //146
            "Filipa, Pauliny",
            "Jana, Juliusza",
            "Augustyna, Jaromira",
            "Urszuli, Magdaleny",
            "Feliksa, Ferdynanda",      //151
            "Anieli, Petroneli",
            "Jakuba, Konrada, Justyna",
            "Erazma, Marianny",
            "Leszka, Klotyldy",
            "Karola, Franciszka",       //156
            "Walerii, Bonifacego, Waltera",
            "Norberta, Laurentego",
            "Roberta, Wiesława",
            "Maksyma, Medarda",
            "Anny, Pelagii, Felicjana",         //161
            "Bogumiła, Małgorzaty",
            "Barnaby, Feliksa",
            "Jana, Onufrego",
            "Lucjana, Antoniego",
            "Bazylego, Elizy",              //166
            "Wita, Jolanty",
            "Aliny, Justyny",
            "Laury, Adolfa",
            "Marka, Elżbiety",
            "Gerwazego, Protazego",         //171
            "Bogny, Florentyny",
            "Alicji, Alojzego",
            "Pauliny, Flawiusza",
            "Wandy, Zenona",
            "Jana, Danuty",                 //176
            "Łucji, Wilhelma",
            "Jana, Pawła",
            "Marii, Władysława",
            "Leona, Ireneusza",
            "Piotra, Pawła",            //181
            "Emilii, Lucyny",
            "Haliny, Mariana",
            "Marii, Urbana",
            "Jacka, Anatola, Tomasza",
            "Teodora, Innocentego",     //186
            "Bartłomieja, Antoniego",
            "Gotarda, Dominika",
            "Benedykta, Cyryla, Metodego",
            "Eugeniusza, Prokopa",
            "Lukrecji, Zenona, Weroniki",       //191
            "Filipa, Witalisa",
            "Olgi, Pelagii, Kaliny",
            "Brunona, Andrzeja",
            "Ernesta, Małgorzaty, Henryka",
            "Marceliny, Kamila",        //196
            "Dawida, Włodzimierza",
            "Marii, Benedykta, Eustachego",
            "Anety, Bogdana, Aleksego",
            "Erwina, Szymona",
            "Wincentego, Włodzisława",      //201
            "Czesława, Hieronima",
            "Daniela, Andrzeja",
            "Magdaleny, Bolesławy",
            "Bogny, Apolinarego",
            "Kingi, Krystyny",          //206
            "Walentyny, Jakuba, Krzysztofa",
            "Anny, Mirosławy, Hanny",
            "Julii, Natalii",
            "Wiktora, Innocentego",
            "Marty, Olafa",             //211
            "Julity, Piotra",
            "Ignacego, Heleny, Lubomira",
            "Piotra, Justyny, Alfonsa",
            "Gustawa, Kariny",
            "Lidii, Augusta, Nikodema",       //216
            "Dominika, Protazego",
            "Marii, Oswalda",
            "Sławy, Jakuba, Oktawiana",
            "Doroty, Kajetana",
            "Emiliana, Cyryla",             //221
            "Romana, Romualda",
            "Borysa, Wawrzyńca",
            "Zuzanny, Hermana",
            "Lecha, Klary",
            "Hipolita, Diany, Heleny",      //226
            "Alfreda, Euzebiusza",
            "Marii, Napoleona",
            "Rocha, Stefana",
            "Jacka, Mirona, Anity",
            "Ilony, Klary, Heleny",         //231
            "Bolesława, Juliana, Ludwika",
            "Bernarda, Sobiesława",
            "Joanny, Franciszka",
            "Cezarego, Tymoteusza, Marii",
            "Filipa, Apolinarego",          //236
            "Jerzego, Bartłomieja",
            "Ludwika, Luizy",
            "Marii, Wirzchosława",
            "Józefa, Moniki",
            "Augustyna, Patrycji",          //241
            "Sabiny, Jana",
            "Róży, Szczęsnego",
            "Bogdana, Rajmunda",
            "Bronisława, Idziego",
            "Stefana, Juliana",             //246
            "Izabeli, Szymona, Bartłomieja",
            "Rozalii, Liliany, Idy",
            "Doroty, Wawrzyńca",
            "Beaty, Eugeniusza",
            "Reginy, Melchiora",            //251
            "Marii, Adrianny",
            "Piotra, Sergiusza",
            "Mikołaja, Łukasza, Aldony",
            "Jacka, Dagny, Piotra",
            "Marii, Gwidona",               //256
            "Filipa, Eugenii, Aureliusza",
            "Szymona, Bernarda",
            "Albina, Nikodema",
            "Edyty, Kornela, Kamili",
            "Justyna, Hildegardy",          //261
            "Ireny, Józefa",
            "Januarego, Konstancji",
            "Agnieszki, Eustachego",
            "Hipolita, Mateusza, Jonasza",
            "Tomasza, Maurycego",           //266
            "Tekli, Bogusława, Elżbiety",
            "Gerarda, Teodora",
            "Aurelii, Kleofasa",
            "Justyny, Cypriana",
            "Kosmy, Damiana",               //271
            "Marka, Wacława",
            "Michała, Michaliny, Dariusza",
            "Zofii, Hieronima, Grzegorza",
            "Danuty, Remigiusza",
            "Teofila, Leodegara, Aleksandry",   //276
            "Gerarda, Teresy",
            "Rozalii, Franciszka",
            "Apolinarego, Placyda, Igora",
            "Artura, Brunona",
            "Marii, Marka",             //281
            "Pelagii, Brygidy, Marcina",
            "Ludwika, Dionizego",
            "Pauliny, Franciszka",
            "Emila, Aldony, Mariana",
            "Eustachego, Maksymiliana",     //286
            "Edwarda, Teofila",
            "Bernarda, Fortunaty, Alana",
            "Teresy, Jadwigi",
            "Gawła, Ambrożego",
            "Wiktora, Małgorzaty, Lucyny",   //291
            "Łukasza, Juliana",
            "Piotra, Ziemowita",
            "Ireny, Budzisławy",
            "Urszuli, Hilarego",
            "Filipa, Korduli",          //296
            "Marleny, Seweryna",
            "Rafała, Marcina",
            "Kryspina, Darii",
            "Lucjana, Ewarysta",
            "Sabiny, Iwony",            //301
            "Szymona, Tadeusza",
            "Euzebii, Narcyza, Wioletty",
            "Zenobii, Przemysława",
            "Urbana, Augusta, Saturnina",
            "Seweryna, Wiktoryny, Andrzeja",    //306
            "Bohdana, Jerzego",
            "Sylwii, Huberta",
            "Karola, Olgierda",
            "Sławomira, Elżbiety",
            "Feliksa, Leonarda",        //311
            "Antoniego, Ernesta",
            "Sewera, Gotfryda",
            "Ursyna, Teodora, Genowefy",
            "Andrzeja, Ludomira",
            "Bartłomieja, Marcina",     //316
            "Renaty, Witolda",
            "Stanisława, Mikołaja, Arkadiusza",
            "Elżbiety, Damiana",
            "Alberta, Leopolda",
            "Gertrudy, Edmunda",        //321
            "Grzegorza, Salomei",
            "Anieli, Romana",
            "Elżbiety, Seweryna, Pawła",
            "Feliksa, Anatola",
            "Janusza, Konrada, Elwiry", //326
            "Marka, Cecylii",
            "Klemensa, Adeli",
            "Jana, Flory, Emilii",
            "Erazma, Katarzyny",
            "Konrada, Sylwestra",       //331
            "Waleriana, Maksymiliana",
            "Grzegorza, Zdzisława",
            "Błazeja, Saturnina",
            "Andrzeja, Maury",
            "Natalii, Eligiusza",       //336
            "Pauliny, Balbiny, Bibianny",
            "Franciszka, Ksawerego",
            "Barbary, Krystiana",
            "Kryspina, Saby",
            "Mikołaja, Emiliana",       //341
            "Marcina, Ambrożego",
            "Marii, Światozara",
            "Wiesławy, Leokadii",
            "Julii, Daniela",
            "Damazego, Waldemara",      //346
            "Adelajdy, Aleksandra, Dagmary",
            "Łucji, Otylii",
            "Alfreda, Izydora",
            "Celiny, Waleriana",
            "Albiny, Zdzisławy",        //351
            "Olimpii, Łazarza, Floriana",
            "Gracjana, Bogusława",
            "Urbana, Dariusza",
            "Bogumiła, Dominika",
            "Tomasza, Tomisława",       //356
            "Zenona, Honoraty",
            "Wiktorii, Sławomiry",
            "Adama, Ewy",
            "Eugenii, Mateusza",
            "Dionizego, Szczepana",     //361
            "Fabioli, Jana",
            "Godzisława, Teofili",
            "Dawida, Tomasza, Dominika",
            "Eugeniusza, Irminy",
            "Sylwestra, Sebastiana",    //366
    };





}
