/*
 * Exercises the Food part of the app from the first-run state, mostly by driving screens through
 * the Phone harness. It covers consuming a food picked from groups, search or My Foods, creating
 * and editing own foods built from parts, the Help texts, and nutrient scaling. Several tests then
 * read the stores back: AccountStore load and query calls fill public arrays on the FoodDatabase,
 * so each assertion on such an array must follow the call that fills it. The last test uses
 * FoodDatabase alone to check name search in any case.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 4, 5 and 12: Food → Consume, My Foods, Help. */
public class FoodTest {

    /** After the first run: the Food cell, then Consume. */
    private static Phone consume() throws Exception {
        // OK dismisses the first-run screen and leaves the menu on the Food cell;
        // handleMenuSelection then opens that cell without a key press.
        Phone phone = StartTest.firstRun().press(AppController.okCommand).waitFor("Food");
        phone.app.handleMenuSelection();
        return phone.waitFor("Nutrient Limits").choose("Consume").waitFor("Create New Food");
    }

    private static Object item(Phone phone, int index) {
        // Items are addressed by their position in the current Form, so these indexes follow the
        // layout of each screen.
        return ((Form) phone.current()).get(index);
    }

    @Test
    public void aFoodOfAGroupIsConsumedWithPortionMeasurementAndNutrients() throws Exception {
        Phone phone = consume().choose("Fruit").waitFor("Fresh Fruit").choose("Fresh Fruit").waitFor("Banana");
        phone.choose("Banana").waitFor("Quantity (g) 100|null * Average, Each");
        // A sample portion replaces the quantity with its weight, 160g here, until a measurement
        // replaces it again.
        phone.press(AppController.portionSizesCommand).waitFor("Sample Portions").choose("Orange, average (160g)");
        phone.waitFor("Quantity (g) 160");
        phone.press(AppController.measurementsCommand).waitFor("Imperial Weights").choose("Spoons");
        phone.waitFor("Teaspoon").choose("Tablespoon, level (15g)").waitFor("Quantity (g) 15");
        // 14.25kcal for 15g means 95kcal per 100g: 15 × 0.95 = 14.25.
        phone.press(AppController.showNutrientsCommand).waitFor("Values for 15g").waitFor("Energy:  14.25kcal");
        phone.press(AppController.backCommand).waitFor("Consume Food");
        ((ChoiceGroup) item(phone, 5)).setSelectedIndex(0, true);
        phone.press(AppController.consumeCommand).waitFor("Added to My Foods").waitFor("Energy: 14.25kcal");

        AccountStore store = (AccountStore) phone.field("activityLog");
        FoodDatabase catalog = (FoodDatabase) phone.field("catalog");
        // Loading today's diary days, then its first day's entries, fills entryIds and
        // entryQuantities with the consumed food and its 15g.
        store.loadDiaryDays((byte) 0, store.getToday());
        store.loadDiaryEntries((byte) 0, (byte) 0, null);
        assertEquals(972, catalog.entryIds[0]);
        assertEquals(15.0F, catalog.entryQuantities[0], 0.0F);
        // Fills totalDates and totalValues, whose first pair must be today with the 14.25kcal just
        // consumed.
        store.loadMeasurements((short) 0, (byte) 2, false);
        assertEquals(store.getToday(), catalog.totalDates[0]);
        assertEquals(14.25F, catalog.totalValues[0], 0.001F);
        // Confirms the "Added to My Foods" message by finding the food in the store itself.
        assertTrue(store.containsItem((short) 972, (byte) 0));
    }

    @Test
    public void searchFindsGroupsByPartOfAFoodNameAndRefusesAnEmptyOne() throws Exception {
        Phone phone = consume().choose("Search").waitFor("Enter a food name");
        // A term of only spaces is refused, as an empty one would be.
        phone.type("Search", "  ").press(AppController.searchCommand).waitFor("Enter a search term in the box provided");
        phone.press(AppController.okCommand).waitFor("Enter a food name");
        phone.type("Search", "MILK").press(AppController.searchCommand);
        // The search ignores case, and lists each group holding a match with its count of matches.
        phone.waitFor("Results|Search Results:|Milk, Cheese & Eggs (4)|Sugar, Snacks & Sweets (1)");
        // Entry 0 is the "Search Results:" heading, so index 2 is the second group, which holds
        // Milk chocolate.
        phone.choose(2).waitFor("Food|Milk chocolate");
        phone.press(AppController.backCommand).waitFor("Results").press(AppController.backCommand);
        phone.waitFor("Enter a food name").type("Search", "xyz").press(AppController.searchCommand);
        phone.waitFor("No items found");
    }

    @Test
    public void theSeededFoodsAreListedAndEachIsConsumedWithItsParts() throws Exception {
        Phone phone = consume().choose("My Foods").waitFor("Search My Foods");
        String[] lists = {"Breakfast|Black Coffee", "Lunch|Chicken", "Dinner|Beef", "Snacks|Apple", "Extras|Mayo"};
        int foods = 0;
        // Index 0 of the My Foods list is Search My Foods, so the meal lists are entries 1 to 5.
        for (int group = 1; group <= 5; group++) {
            phone.choose(group).waitFor(lists[group - 1]);
            // The size is read from the screen so every listed food is consumed, however many each
            // list holds.
            int size = ((List) phone.current()).size();
            for (int i = 0; i < size; i++) {
                phone.choose(i).waitFor("Food Parts:").press(AppController.consumeCommand).waitFor("Consumed");
                phone.press(AppController.okCommand).waitFor(lists[group - 1]);
            }
            foods += size;
            phone.press(AppController.backCommand).waitFor("Search My Foods");
        }
        // The five lists hold 25 seeded foods in all, each consumed once.
        assertEquals(25, foods);
        AccountStore store = (AccountStore) phone.field("activityLog");
        FoodDatabase catalog = (FoodDatabase) phone.field("catalog");
        store.loadDiaryDays((byte) 0, store.getToday());
        // One diary item per consumed food.
        assertEquals(25, catalog.diaryItemCounts[0]);
        // kcal of each food's parts, each part for its grams
        store.loadMeasurements((short) 0, (byte) 2, false);
        // Today's energy total must equal the sum of every food's parts, each counted for its own
        // grams.
        assertEquals(5355.8F, catalog.totalValues[0], 0.01F);
    }

    @Test
    public void aFoodIsCreatedFromPartsFoundBySearchWhosePartsAreEditedAndDeleted() throws Exception {
        Phone phone = consume().choose("Create New Food").waitFor("No foods have been added.");
        String[][] parts = {{"cheddar", "Cheddar cheese", "40"}, {"toasted", "White bread, toasted", "33"},
            {"KETCHUP", "Tomato ketchup", "20"}};
        for (int i = 0; i < parts.length; i++) {
            // Calls the item command directly with form item 2, as pressing it on that item would.
            phone.app.commandAction(AppController.addFoodCommand, (Item) item(phone, 2));
            phone.waitFor("Enter a food name").type("Search", parts[i][0]).press(AppController.searchCommand);
            // Each term matches one food, so the results show one group "(1)" after the heading;
            // choose(1) opens it and choose(0) picks the food.
            phone.waitFor("(1)").choose(1).waitFor(parts[i][1]).choose(0).waitFor("Add food to my food");
            // The food form numbers its parts, so "n: (" appears once the nth part is saved.
            phone.type("Quantity", parts[i][2]).press(AppController.saveCommand).waitFor((i + 1) + ": (");
        }
        // Item 6 belongs to the first part; changing it to 50g is checked by the next line.
        phone.app.commandAction(AppController.editItemCommand, (Item) item(phone, 6));
        phone.waitFor("Edit Quantity").type("Quantity", "50").press(AppController.confirmSaveCommand);
        // Item 8 belongs to the second part; the first delete is cancelled and bread stays, the
        // second removes it and ketchup becomes part 2.
        phone.waitFor("1: (50g) Cheddar cheese").app.commandAction(AppController.deleteCommand, (Item) item(phone, 8));
        phone.waitFor("Are you sure").press(AppController.cancelCommand).waitFor("2: (33g) White bread, toasted");
        phone.app.commandAction(AppController.deleteCommand, (Item) item(phone, 8));
        phone.waitFor("Are you sure").press(AppController.okCommand).waitFor("2: (20g) Tomato ketchup");
        TextField name = (TextField) item(phone, 0);
        name.setString("Cheese on Toast");
        // MIDP does not notify the listener when setString is called from code, so
        // itemStateChanged is called by hand.
        phone.app.itemStateChanged(name);
        phone.press(AppController.saveCommand).waitFor("\"Cheese on Toast\" saved").press(AppController.okCommand);
        phone.waitFor("Create New Food|Bread & Cereals");

        AccountStore store = (AccountStore) phone.field("activityLog");
        FoodDatabase catalog = (FoodDatabase) phone.field("catalog");
        store.loadFoods((byte) 0);
        // Looked up by name because the position of the new food among the saved foods is not
        // fixed.
        int own = java.util.Arrays.asList(catalog.savedNames).indexOf("Cheese on Toast");
        assertEquals(4, catalog.savedMealGroups[own]);
        store.queryItems("", (byte) 0, null, null, null, catalog.savedItemIds[own], true, false, false, false);
        // Only cheese and ketchup remain as parts, with the edited 50g and the typed 20g.
        assertArrayEquals(new short[] {270, 1204}, catalog.partFoodIds);
        assertArrayEquals(new short[] {25, 142}, catalog.partPortionCodes);
        assertArrayEquals(new float[] {50, 20}, catalog.partWeights, 0.0F);
    }

    @Test
    public void anOwnFoodIsEditedAndDeletedAndSearchedInMyFoods() throws Exception {
        Phone phone = consume().choose("My Foods").waitFor("Search My Foods");
        phone.choose("Snacks").waitFor("Danish Pastry");
        ((List) phone.current()).setSelectedIndex(2, true);
        phone.press(AppController.editCommand).waitFor("Edit food").waitFor("1: (110g) Danish pastry");
        phone.app.commandAction(AppController.editItemCommand, (Item) item(phone, 6));
        phone.waitFor("Edit Quantity").type("Quantity", "100").press(AppController.confirmSaveCommand);
        phone.waitFor("Edit food").waitFor("1: (100g) Danish pastry");
        TextField name = (TextField) item(phone, 0);
        name.setString("Pastry");
        phone.app.itemStateChanged(name);
        ((ChoiceGroup) item(phone, 1)).setSelectedIndex(0, true);
        phone.press(AppController.confirmSaveCommand).waitFor("\"Pastry\" edited").press(AppController.okCommand);
        phone.waitFor("Search My Foods").choose("Breakfast");
        phone.waitFor("Breakfast|Black Coffee|Coffee with Milk|Cornflakes with Milk|Pastry");
        // itemIds[3] is the Pastry entry of the Breakfast list just shown, and the query fills
        // partWeights with its one 100g part.
        FoodDatabase catalog = (FoodDatabase) phone.field("catalog");
        ((AccountStore) phone.field("activityLog")).queryItems("", (byte) 0, null, null, null, catalog.itemIds[3],
            true, false, false, false);
        assertArrayEquals(new float[] {100}, catalog.partWeights, 0.0F);
        ((List) phone.current()).setSelectedIndex(3, true);
        phone.press(AppController.deleteCommand).waitFor("Are you sure").press(AppController.okCommand);
        // After the delete, Pastry is gone and Tea follows Cornflakes with Milk.
        phone.waitFor("Search My Foods").choose("Breakfast").waitFor("Cornflakes with Milk|Tea");
        phone.press(AppController.backCommand).waitFor("Search My Foods").choose("Search My Foods");
        phone.waitFor("Enter a food name").type("Search", "milk").press(AppController.searchCommand);
        phone.waitFor("Results|Search Results:|Coffee with Milk|Cornflakes with Milk|Tea with Milk");
        // Index 2 is Cornflakes with Milk, whose detail lists its 30g Cornflakes part.
        phone.choose(2).waitFor("Cornflakes with Milk").waitFor("30g  Cornflakes");
    }

    @Test
    public void helpShowsEachOfItsTexts() throws Exception {
        Phone phone = StartTest.firstRun().press(AppController.okCommand).waitFor("Food");
        MenuCanvas menu = (MenuCanvas) phone.current();
        // DOWN, DOWN, LEFT from the Food cell reaches the Help cell.
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        menu.keyPressed(menu.getKeyCode(Canvas.LEFT));
        phone.app.handleMenuSelection();
        String[] shown = {"Body Mass Index", "Diary version 1.0.0", "Lets you chart", "Tablespoon, level (15g)",
            "Saturated Fat|Fibre|Sodium", "Search...|Apple, average (112g)"};
        for (int i = 0; i < shown.length; i++) {
            phone.waitFor("Help|Abbreviations").choose(i).waitFor(shown[i]);
            // Entry 4 leads to a nutrient list whose Protein detail must be left first, so two
            // backs are needed there instead of one.
            if (i == 4) {
                phone.choose("Protein").waitFor("Women 45g, men 55g a day.").waitFor("Meat, fish, eggs");
                phone.press(AppController.backCommand).waitFor("Nutrients|Energy");
            }
            phone.press(AppController.backCommand);
        }
    }

    @Test
    public void nutrientsAreScaledToHowManyAndTheQuantityAndNoQuantityIsRefused() throws Exception {
        Phone phone = consume().choose("Vegetables").waitFor("Potatoes").choose("Potatoes & Chips");
        phone.waitFor("Potatoes, boiled").choose("Potatoes, boiled").waitFor("Quantity (g) 175");
        // How Many 2 × Quantity 150 gives the 300g the nutrients are shown for.
        phone.type("How Many", "2").type("Quantity", "150");
        // 216kcal for 300g means 72kcal per 100g of boiled potatoes.
        phone.press(AppController.showNutrientsCommand).waitFor("Values for 300g").waitFor("Energy:  216kcal");
        phone.waitFor("Saturated Fat:  Trace").press(AppController.backCommand).waitFor("Consume Food");
        // A quantity of 0 is refused with a message, and the form stays open for a new value.
        phone.type("Quantity", "0").press(AppController.consumeCommand);
        phone.waitFor("Value for \"Quantity\" must be greater than 0").press(AppController.okCommand);
        phone.waitFor("Consume Food");
        phone.type("Quantity", "150").press(AppController.consumeCommand).waitFor("Nutrients for 300g");
        // The same small saturated fat value shown as "Trace" on the nutrient screen appears as
        // "0g" after consuming.
        phone.waitFor("Energy: 216kcal").waitFor("Saturated Fat: 0g");
    }

    @Test
    public void searchMatchesPartOfAFoodNameInAnyCase() {
        // Built without a phone or store, so only the food catalog it holds itself is searched.
        FoodDatabase catalog = new FoodDatabase(new UnitConverter());
        assertArrayEquals(new String[] {"Fruit (2)"}, catalog.searchFoods("JuIcE"));
        // After a search, the first argument indexes its result groups, so (0, 0) lists the
        // matches in the first group, Fruit.
        assertArrayEquals(new String[] {"Apple juice", "Orange juice"}, catalog.getItemsInCategory((byte) 0, (byte) 0));
        assertArrayEquals(new String[] {"Meat & Fish (3)", "Meals & Fast Food (3)", "Soups, Sauces & Extras (1)"},
            catalog.searchFoods("chicken"));
        assertArrayEquals(new String[] {"Chicken curry", "Chicken sandwich", "Chicken burger"},
            catalog.getItemsInCategory((byte) 1, (byte) 0));
    }
}
