/*
 * Checks whether a title, with one known artist spelling swapped for its alternate (pink and p!nk,
 * ke$ha and kesha), contains the search text or is contained in it. A title without any of these
 * spellings never matches, and the original title itself is not compared. For example, the title
 * p!nk - try with the search pink gives pink - try and returns true.
 */
package com.welrirel.smartcontrol;

class TitleMatcher {

    public boolean matchesTitle(String title, String search) {
        String unique = "";
        if (title.contains("pink"))
            unique = title.replace("pink", "p!nk");
        if (title.contains("p!nk"))
            unique = title.replace("p!nk", "pink");
        if (title.contains("ke$ha"))
            unique = title.replace("ke$ha", "kesha");
        if (title.contains("kesha"))
            unique = title.replace("kesha", "ke$ha");

        if (!unique.equals("") && (unique.contains(search) || search.contains(unique)))
            return true;

        return false;
    }
    
}
