package com.calbevia;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

/**
 * The app's start: opens the launcher screen and prints what it shows. With
 * -Dcities="London,gb;San,us" it first adds each city as a user does: Add, pick the country, type
 * the name, search and tap the first result.
 */
public class Start extends Device {
	@Test
	public void start() {
		Temp temp = launch();
		for (String city : System.getProperty("cities", "").split(";")) {
			String[] nameCode = city.split(",");
			if (nameCode.length == 2) {
				click(temp, R.id.btn_add);
				Add add = next(temp);
				pick(add, nameCode[1].trim());
				((EditText) add.findViewById(R.id.edt_search)).setText(nameCode[0].trim());
				click(add, R.id.search);
				ViewGroup results = add.findViewById(R.id.serch_list);
				System.out.println("Add " + city + ": " + text(results));
				if (results.getChildCount() > 0) {
					results.getChildAt(0).performClick();
				}
				back(add, temp);
			}
		}
		System.out.println("== " + temp.getTitle() + " ==");
		System.out.println(text(temp.findViewById(android.R.id.content)).replace(" | [icon] | ", "\n[icon] | "));
	}
}
