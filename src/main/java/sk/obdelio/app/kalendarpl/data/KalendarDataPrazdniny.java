/*
 * Holds a fixed, hard-coded table of named Polish school-break periods, from the winter break at
 * the end of 2020 through the summer break of 2026. Each period is one Prazdniny record built from
 * a label and six integers. The data is a single static array shared by code in the same package.
 * No method here reads, filters or changes it.
 */
package sk.obdelio.app.kalendarpl.data;

/**
 * Only a container for the static table: it has no constructor logic, no instance state and no
 * methods. Callers read the array directly through the class.
 */
public class KalendarDataPrazdniny {
    
    /**
     * Package-private and built once when the class initializes; it holds 41 entries sorted by
     * start date. Each entry gives a label and two day, month, four-digit-year triples for its
     * first and last day. Some periods end in a later month than they start, for example 28, 3,
     * 2024 to 2, 4, 2024, or 17, 2, 2025 to 2, 3, 2025. Winter-holiday entries for different
     * groups of voivodeships overlap, so one date can match several entries: 25 January 2021 falls
     * in both 18.1–31.1 and 25.1–7.2. Add new entries in date order to keep the sort.
     */
    static final Prazdniny[] prazdniny = new Prazdniny[]{
            new Prazdniny("Zimowa przerwa świąteczna", 23, 12, 2020, 31, 12, 2020),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, mazowieckie, opolskie, zachodniopomorskie)", 18, 1, 2021, 31, 1, 2021),
            new Prazdniny("Ferie zimowe (województwa: podlaskie, warmińsko-mazurskie)", 25, 1, 2021, 7, 2, 2021),
            new Prazdniny("Ferie zimowe (województwa: lubelskie, łódzkie, podkarpackie, pomorskie, śląskie)", 1, 2, 2021, 14, 2, 2021),
            new Prazdniny("Ferie zimowe (województwa: kujawsko-pomorskie, lubuskie, małopolskie, świętokrzyskie, wielkopolskie)", 15, 2, 2021, 28, 2, 2021),
            new Prazdniny("Wiosenna przerwa świąteczna", 1, 4, 2021, 6, 4, 2021),
            new Prazdniny("Ferie letnie", 26, 6, 2021, 31, 8, 2021),
            new Prazdniny("Zimowa przerwa świąteczna", 23, 12, 2021, 31, 12, 2021),
            new Prazdniny("Ferie zimowe (województwa: kujawsko-pomorskie, lubuskie, małopolskie, świętokrzyskie, wielkopolskie)", 17, 1, 2022, 30, 1, 2022),
            new Prazdniny("Ferie zimowe (województwa: podlaskie, warmińsko-mazurskie)", 24, 1, 2022, 6, 2, 2022),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, mazowieckie, opolskie, zachodniopomorskie)", 31, 1, 2022, 13, 2, 2022),
            new Prazdniny("Ferie zimowe (województwa: lubelskie, łódzkie, podkarpackie, pomorskie, śląskie)", 14, 2, 2022, 27, 2, 2022),
            new Prazdniny("Wiosenna przerwa świąteczna", 14, 4, 2022, 19, 4, 2022),
            new Prazdniny("Ferie letnie", 25, 6, 2022, 31, 8, 2022),
            new Prazdniny("Zimowa przerwa świąteczna", 23, 12, 2022, 31, 12, 2022),
            new Prazdniny("Ferie zimowe (województwa: lubelskie, łódzkie, podkarpackie, pomorskie, śląskie)", 16, 1, 2023, 29, 1, 2023),
            new Prazdniny("Ferie zimowe (województwa: podlaskie, warmińsko-mazurskie)", 23, 1, 2023, 5, 2, 2023),
            new Prazdniny("Ferie zimowe (województwa: kujawsko-pomorskie, lubuskie, małopolskie, świętokrzyskie, wielkopolskie)", 30, 1, 2023, 12, 2, 2023),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, mazowieckie, opolskie, zachodniopomorskie)", 13, 2, 2023, 26, 2, 2023),
            new Prazdniny("Wiosenna przerwa świąteczna", 6, 4, 2023, 11, 4, 2023),
            new Prazdniny("Ferie letnie", 24, 6, 2023, 31, 8, 2023),
            new Prazdniny("Zimowa przerwa świąteczna", 23, 12, 2023, 31, 12, 2023),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, mazowieckie, opolskie, zachodniopomorskie)", 15, 1, 2024, 28, 1, 2024),
            new Prazdniny("Ferie zimowe (województwa: podlaskie, warmińsko-mazurskie)", 22, 1, 2024, 4, 2, 2024),
            new Prazdniny("Ferie zimowe (województwa: lubelskie, łódzkie, podkarpackie, pomorskie, śląskie)", 29, 1, 2024, 11, 2, 2024),
            new Prazdniny("Ferie zimowe (województwa: kujawsko-pomorskie, lubuskie, małopolskie, świętokrzyskie, wielkopolskie)", 12, 2, 2024, 25, 2, 2024),
            new Prazdniny("Wiosenna przerwa świąteczna", 28, 3, 2024, 2 , 4, 2024),
            new Prazdniny("Ferie letnie", 22, 6, 2024, 31, 8, 2024),
            new Prazdniny("Zimowa przerwa świąteczna", 23, 12, 2024, 31, 12, 2024),
            new Prazdniny("Ferie zimowe (województwa: kujawsko-pomorskie, lubuskie, małopolskie, świętokrzyskie, wielkopolskie)", 20, 1, 2025, 2, 2, 2025),
            new Prazdniny("Ferie zimowe (województwa: podlaskie, warmińsko-mazurskie)", 27, 1, 2025, 9, 2, 2025),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, mazowieckie, opolskie, zachodniopomorskie)", 3, 2, 2025, 16, 2, 2025),
            new Prazdniny("Ferie zimowe (województwa: lubelskie, łódzkie, podkarpackie, pomorskie, śląskie)", 17, 2, 2025, 2, 3, 2025),
            new Prazdniny("Wiosenna przerwa świąteczna", 17, 4, 2025, 22, 4, 2025),
            new Prazdniny("Ferie letnie", 28, 6, 2025, 31, 8, 2025),
            new Prazdniny("Zimowa przerwa świąteczna", 22, 12, 2025, 31, 12, 2025),
            new Prazdniny("Ferie zimowe (województwa: mazowieckie, pomorskie, podlaskie, świętokrzyskie, warmińsko-mazurskie)", 19, 1, 2026, 1, 2, 2026),
            new Prazdniny("Ferie zimowe (województwa: dolnośląskie, kujawsko-pomorskie, łódzkie, zachodniopomorskie, małopolskie, opolskie)", 2, 2, 2026, 15, 2, 2026),
            new Prazdniny("Ferie zimowe (województwa: podkarpackie, lubelskie, wielkopolskie, lubuskie, śląskie)", 16, 2, 2026, 1, 3, 2026),
            new Prazdniny("Wiosenna przerwa świąteczna", 2, 4, 2026, 7, 4, 2026),
            new Prazdniny("Ferie letnie", 27, 6, 2026, 31, 8, 2026)
    };

}
