/*
 * Holds a fixed, hand-entered table of Polish public holidays as StatnySviatok objects, running
 * from 25.12.2020 to 6.1.2028. Each entry gives the day, month and year explicitly, so movable
 * feasts such as Easter and Corpus Christi are listed per year and nothing is computed. Every
 * entry has an empty extra-info string and the work-free flag set to true. Names use Java Unicode
 * escapes for the Polish letters. Callers read the public array directly. The map field is a
 * separate keyed structure that is declared alongside it.
 */
package sk.obdelio.app.kalendarpl.data;

import java.util.HashMap;

/**
 * Sviatky v Poľsku
 *
 */
public class KalendarDataStatneSviatky {

	/**
	 * Nothing here puts entries into it, so any lookup by key must fill it first or will find
	 * nothing.
	 */
	static HashMap<String, StatnySviatok> hmStatneSviatky = new HashMap<String, StatnySviatok>(); 

	/**
	 * Entries are in date order within each year, with constructor arguments as name, extra info,
	 * day, 1-based month, year and flag; for example 25,12,2020 is 25 December 2020 and gets the
	 * key "20201225". No date appears twice, so the yyyyMMdd keys are unique and could be used as
	 * map keys without collisions. Years 2025 to 2027 carry one more entry each, on 24 December,
	 * than 2021 to 2024. A date after 6.1.2028, or before 25.12.2020, has no entry here, so
	 * covering a new year means appending its rows by hand.
	 */
	public static final StatnySviatok[] statneSviatky = new StatnySviatok [] {
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2020,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2020,true),
		new StatnySviatok("Nowy Rok","",1,1,2021,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2021,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",4,4,2021,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",5,4,2021,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2021,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2021,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",23,5,2021,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",3,6,2021,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2021,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2021,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2021,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2021,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2021,true),

		new StatnySviatok("Nowy Rok","",1,1,2022,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2022,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",17,4,2022,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",18,4,2022,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2022,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2022,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",5,6,2022,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",16,6,2022,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2022,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2022,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2022,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2022,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2022,true),

		new StatnySviatok("Nowy Rok","",1,1,2023,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2023,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",9,4,2023,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",10,4,2023,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2023,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2023,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",28,5,2023,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",8,6,2023,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2023,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2023,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2023,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2023,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2023,true),
		

		new StatnySviatok("Nowy Rok","",1,1,2024,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2024,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",31,3,2024,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",1,4,2024,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2024,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2024,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",19,5,2024,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",30,5,2024,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2024,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2024,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2024,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2024,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2024,true),

		new StatnySviatok("Nowy Rok","",1,1,2025,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2025,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",20,4,2025,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",21,4,2025,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2025,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2025,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",8,6,2025,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",19,6,2025,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2025,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2025,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2025,true),
		new StatnySviatok("Wigilia Bo\u017cego Narodzenia","",24,12,2025,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2025,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2025,true),

		new StatnySviatok("Nowy Rok","",1,1,2026,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2026,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",5,4,2026,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",6,4,2026,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2026,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2026,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",24,5,2026,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",4,6,2026,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2026,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2026,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2026,true),
		new StatnySviatok("Wigilia Bo\u017cego Narodzenia","",24,12,2026,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2026,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2026,true),

		new StatnySviatok("Nowy Rok","",1,1,2027,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2027,true),
		new StatnySviatok("Pierwszy dzie\u0144 Wielkiej Nocy (Niedziela wielkanocna)","",28,3,2027,true),
		new StatnySviatok("Drugi dzie\u0144 Wielkiej Nocy (Poniedzia\u0142ek wielkanocny)","",29,3,2027,true),
		new StatnySviatok("\u015awi\u0119to Pa\u0144stwowe (\u015awi\u0119to Pracy)","",1,5,2027,true),
		new StatnySviatok("\u015awi\u0119to Narodowe Trzeciego Maja","",3,5,2027,true),
		new StatnySviatok("Pierwszy dzie\u0144 Zielonych \u015awi\u0105tek (Zes\u0142anie Ducha \u015awi\u0119tego)","",16,5,2027,true),
		new StatnySviatok("Dzie\u0144 Bo\u017cego Cia\u0142a","",27,5,2027,true),
		new StatnySviatok("Wniebowzi\u0119cie Naj\u015bwi\u0119tszej Marii Panny","",15,8,2027,true),
		new StatnySviatok("Uroczysto\u015b\u0107 Wszystkich \u015awi\u0119tych","",1,11,2027,true),
		new StatnySviatok("Narodowe \u015awi\u0119to Niepodleg\u0142o\u015bci","",11,11,2027,true),
		new StatnySviatok("Wigilia Bo\u017cego Narodzenia","",24,12,2027,true),
		new StatnySviatok("Pierwszy dzie\u0144 Bo\u017cego Narodzenia","",25,12,2027,true),
		new StatnySviatok("Drugi dzie\u0144 Bo\u017cego Narodzenia","",26,12,2027,true),

		new StatnySviatok("Nowy Rok","",1,1,2028,true),
		new StatnySviatok("\u015awi\u0119to Trzech Kr\u00f3li","",6,1,2028,true)
	};

}
