/*
 * Works through a fixed script of starter foods one at a time. For each food it posts a status
 * line through the reporter, stages ingredient rows in the catalog's public part arrays with
 * addPart, and passes those same arrays with a name and group byte to the account store's
 * queryItems. It then empties the arrays with resetFoodEntry. The catalog's arrays are the only
 * state the three collaborators share, so the add, save, clear order has to hold for every food.
 * run only delegates, and the controller is called once, at the very end.
 */
package unnamed;

/**
 * Seeds the catalog with 25 starter foods, each built from one or more ingredients and saved to
 * the account store, then tells the user that the information is saved.
 */
public final class FoodSetupTask
implements Runnable {
    /**
     * Used for one call only, the saveInformation after every food has been stored.
     */
    private AppController midlet;
    /**
     * Receives each food through queryItems, which is handed the catalog's own part arrays rather
     * than copies, so their contents at the moment of that call decide what is saved.
     */
    private AccountStore profileStore;
    /**
     * Acts as the staging area for the food being built: addPart appends a row and resetFoodEntry
     * empties the rows between foods.
     */
    private FoodDatabase foodCatalog;
    /**
     * Only ever receives status text; it takes no part in saving.
     */
    private ProgressReporter reporter;

    /**
     * Stores the four collaborators without checks; a null one is only noticed when run reaches
     * its first call on it.
     */
    public FoodSetupTask(AppController midlet, AccountStore profileStore, FoodDatabase foodCatalog, ProgressReporter reporter) {
        this.midlet = midlet;
        this.profileStore = profileStore;
        this.foodCatalog = foodCatalog;
        this.reporter = reporter;
    }

    /**
     * Runs the whole script in the calling thread, with no check or early exit between foods.
     */
    @Override
    public final void run() {
        this.setupFoods();
    }

    /**
     * Each food follows the same order: add its ingredients, save, then clear. Skipping the clear
     * would carry the previous food's ingredients into the next save, because queryItems reads the
     * catalog's shared part vectors.
     */
    private void setupFoods() {
        // Every status string begins with this prefix, trailing space included, so the counters
        // read "Initial Setup 1/25" through "Initial Setup 25/25".
        String prefix = "Initial Setup ";
        // The bare prefix is posted first and is replaced at once by the 1/25 status on the next
        // line.
        this.reportProgress(prefix);
        // Each counter is posted before its food is staged and saved, so "n/25" means food n is in
        // progress, not finished. Across all 25 foods the script makes 32 addPart calls: 19 foods
        // have one row, five have two and one has three.
        this.reportProgress(String.valueOf(prefix) + "1/25");
        String name = "Black Coffee";
        // The amount is the second argument, here 227.0. The two shorts are the food id and the
        // portion code, in the order queryItems reads them from partIds and partCodes.
        this.foodCatalog.addPart("", 227.0f, (short)1109, (short)111);
        // The byte sorts the food into a meal group: 0 for the drinks and cereal at the top, 1 for
        // the sandwiches through soup, 2 for the main dishes, 3 for fruit and snacks, and 4 for
        // condiments, salt, sugar and water.
        this.profileStore.queryItems(name, (byte)0, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        // Without this clear, Coffee with Milk below would be saved with three rows instead of its
        // own two.
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "2/25");
        name = "Coffee with Milk";
        this.foodCatalog.addPart("", 227.0f, (short)1109, (short)111);
        // A second addPart call appends to the same ingredient list, so this food is saved
        // with two rows: 227 of one item and 10 of another.
        this.foodCatalog.addPart("", 10.0f, (short)260, (short)18);
        this.profileStore.queryItems(name, (byte)0, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "3/25");
        name = "Cornflakes with Milk";
        // Both rows use the amount 30. The second row repeats the 260/18 id and code pair from the
        // previous food's second row, here at 30 instead of 10.
        this.foodCatalog.addPart("", 30.0f, (short)67, (short)7);
        this.foodCatalog.addPart("", 30.0f, (short)260, (short)18);
        this.profileStore.queryItems(name, (byte)0, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "4/25");
        name = "Tea with Milk";
        // Tea keeps portion code 111, as both coffees do, but with its own food id. It also takes
        // the same 10-amount second row as Coffee with Milk.
        this.foodCatalog.addPart("", 227.0f, (short)1107, (short)111);
        this.foodCatalog.addPart("", 10.0f, (short)260, (short)18);
        this.profileStore.queryItems(name, (byte)0, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "5/25");
        name = "Toast with Butter";
        // Toast is the fifth and last food in group 0. Each of the five groups in this script
        // holds exactly five foods.
        this.foodCatalog.addPart("", 36.0f, (short)20, (short)5);
        this.foodCatalog.addPart("", 10.0f, (short)373, (short)105);
        this.profileStore.queryItems(name, (byte)0, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "6/25");
        name = "Chicken Sandwich White";
        // From here the group byte is 1. Both sandwiches are single rows with portion code 325 and
        // differ only in food id, 119 and 122.
        this.foodCatalog.addPart("", 165.0f, (short)119, (short)325);
        this.profileStore.queryItems(name, (byte)1, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "7/25");
        name = "Green Salad";
        this.foodCatalog.addPart("", 200.0f, (short)777, (short)65);
        this.profileStore.queryItems(name, (byte)1, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "8/25");
        name = "Hamburger & Fries";
        // The only multi-row food in group 1: 115 plus 110, for a total amount of 225.
        this.foodCatalog.addPart("", 115.0f, (short)537, (short)329);
        this.foodCatalog.addPart("", 110.0f, (short)736, (short)59);
        this.profileStore.queryItems(name, (byte)1, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "9/25");
        name = "Tomato Soup";
        this.foodCatalog.addPart("", 220.0f, (short)1162, (short)137);
        this.profileStore.queryItems(name, (byte)1, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "10/25");
        name = "Tuna Sandwich White";
        this.foodCatalog.addPart("", 165.0f, (short)122, (short)325);
        this.profileStore.queryItems(name, (byte)1, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "11/25");
        name = "Beef Chow Mein";
        // Group 2 starts here. Chow mein, curry and spaghetti all use portion code 103, with
        // amounts 360, 300 and 300.
        this.foodCatalog.addPart("", 360.0f, (short)592, (short)103);
        this.profileStore.queryItems(name, (byte)2, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "12/25");
        name = "Chicken Curry";
        this.foodCatalog.addPart("", 300.0f, (short)569, (short)103);
        this.profileStore.queryItems(name, (byte)2, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "13/25");
        name = "Pizza Vegetarian";
        this.foodCatalog.addPart("", 300.0f, (short)127, (short)326);
        this.profileStore.queryItems(name, (byte)2, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "14/25");
        name = "Spaghetti Bolognese";
        this.foodCatalog.addPart("", 300.0f, (short)598, (short)103);
        this.profileStore.queryItems(name, (byte)2, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "15/25");
        name = "Steak, Chips, Green Beans";
        // The only three-row food, with amounts 200, 110 and 90 summing to 400. Its 110 row uses
        // id 737 with code 59, while the hamburger's 110 row uses id 736 with the same code.
        this.foodCatalog.addPart("", 200.0f, (short)431, (short)84);
        this.foodCatalog.addPart("", 110.0f, (short)737, (short)59);
        this.foodCatalog.addPart("", 90.0f, (short)713, (short)61);
        this.profileStore.queryItems(name, (byte)2, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "16/25");
        name = "Apple";
        // Group 3 begins. Apple and Banana share portion code 67, with amounts 112 and 100.
        this.foodCatalog.addPart("", 112.0f, (short)977, (short)67);
        this.profileStore.queryItems(name, (byte)3, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "17/25");
        name = "Banana";
        this.foodCatalog.addPart("", 100.0f, (short)972, (short)67);
        this.profileStore.queryItems(name, (byte)3, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "18/25");
        name = "Danish Pastry";
        this.foodCatalog.addPart("", 110.0f, (short)146, (short)12);
        this.profileStore.queryItems(name, (byte)3, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "19/25");
        name = "Potato Chips";
        this.foodCatalog.addPart("", 40.0f, (short)1061, (short)130);
        this.profileStore.queryItems(name, (byte)3, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "20/25");
        name = "Yogurt - Low Fat Fruit";
        this.foodCatalog.addPart("", 125.0f, (short)284, (short)36);
        this.profileStore.queryItems(name, (byte)3, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "21/25");
        name = "Mayonnaise - Low Fat";
        // Group 4 holds the last five foods, each of them a single row.
        this.foodCatalog.addPart("", 12.0f, (short)1227, (short)141);
        this.profileStore.queryItems(name, (byte)4, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "22/25");
        name = "Salt";
        // Salt and Water both use portion code 144, with ids 1183 and 1184 and amounts 5 and 250.
        this.foodCatalog.addPart("", 5.0f, (short)1183, (short)144);
        this.profileStore.queryItems(name, (byte)4, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "23/25");
        name = "Sugar";
        this.foodCatalog.addPart("", 5.0f, (short)1079, (short)126);
        this.profileStore.queryItems(name, (byte)4, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "24/25");
        name = "Tomato Ketchup";
        this.foodCatalog.addPart("", 20.0f, (short)1204, (short)142);
        this.profileStore.queryItems(name, (byte)4, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        this.foodCatalog.resetFoodEntry();
        this.reportProgress(String.valueOf(prefix) + "25/25");
        name = "Water";
        this.foodCatalog.addPart("", 250.0f, (short)1184, (short)144);
        this.profileStore.queryItems(name, (byte)4, this.foodCatalog.partIds, this.foodCatalog.partCodes, this.foodCatalog.partGrams, 0, false, false, false, false);
        // This last clear leaves the catalog's part arrays cleared before control passes to the
        // controller.
        this.foodCatalog.resetFoodEntry();
        // Runs once, after the last food has been saved and cleared, to show that the information
        // is saved and return to the menu.
        this.midlet.saveInformation();
    }

    /**
     * The only path to the reporter; text goes through unchanged, so any change to the status
     * wording belongs at the call sites.
     */
    private void reportProgress(String message) {
        this.reporter.setStatus(message);
    }
}
