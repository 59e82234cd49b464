/*
 * Drives the V-Circles screens of the app: it builds each list and form, records which one is
 * showing in AppController.screenId, and routes every command through commandAction by comparing
 * the command object and that id. Submitted forms become request hashtables that sendRequest hands
 * to a DataSyncTask on a new thread behind a progress screen, and onConnectResult picks the next
 * screen from the finished task's request code. Lists fetched from the server (circles, members,
 * messages) are cached in the UserProfile fields and reused while their key matches. A request
 * that needs credentials the account store cannot supply is parked in pendingRequest until
 * submitLogin resumes it. SMS output is chosen by the static smsContentType, built by
 * buildMessageText and sent by an SmsSender thread that reports back through showSmsResult.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Single command listener for every V-Circles screen; the show methods set screenId before calling
 * display.setCurrent, and the handlers rely on that id to know which form or list a command came
 * from.
 */
public final class VCircleController implements CommandListener {
    /**
     * Navigation helper whose screenId, currentList, currentForm, pushScreen and goBack give this
     * controller its back-stack behaviour.
     */
    private AppController ui;
    public Display display;
    /**
     * Profile cache shared with DataSyncTask: it holds contacts, fetched circles, members and
     * messages, the current selection index (currentShort) and the parked request.
     */
    private UserProfile contacts;
    /**
     * Supplies countryNames and countryCodes, which are parallel arrays, plus the search result
     * indices and the calorie summary.
     */
    private FoodDatabase countries;
    /**
     * Stored credentials are read as an array in which index 0 is used as the username, index 1 as
     * the password and index 2 as the circle name.
     */
    private AccountStore account;
    /**
     * The network task that is running now; onConnectResult reads its requestCode and hasData, and
     * cancelRequest cancels it and clears it.
     */
    private DataSyncTask requestTask;
    /**
     * Thread running requestTask; kept so that cancelRequest can interrupt it.
     */
    private Thread requestThread;
    /**
     * Every command object is created once in the static block, and commandAction matches commands
     * by identity, so the same instances must be added to the screens.
     */
    public static final Command sendSmsCommand;
    public static final Command joinCircleCommand;
    public static final Command inviteCommand;
    public static final Command sendMessageCommand;
    public static final Command sendCommand;
    public static final Command sendToAllCommand;
    public static final Command replyCommand;
    public static final Command addContactCommand;
    public static final Command createCommand;
    public static final Command getPhotoCommand;
    public static final Command captureCommand;
    public static final Command uploadCommand;
    public static final Command refreshCommand;
    /**
     * Circle name typed on the invite form; buildMessageText reads it when smsContentType is 2.
     */
    public static String circleName;
    /**
     * Selects the SMS body in buildMessageText: 2 builds an invitation, 1 a stats summary and 3 a
     * profile; any other value, such as the initial 0, yields an empty text.
     */
    public static byte smsContentType;
    /**
     * Display names of public circle groups. They are cleared before the code-14 request and shown
     * by showCircleGroupsScreen once it completes; while the array is non-empty, later visits
     * reuse it without a request.
     */
    public static String[] circleGroups;
    /**
     * Codes parallel to circleGroups; selectGroup indexes this array with the position picked in
     * the circleGroups list, so both arrays must share order and length.
     */
    public static String[] groupCodes;
    /**
     * Group code last chosen, passed with selectedCountry to requestCircles.
     */
    public static String selectedGroup;
    /**
     * Country code for the group browse: "all" for the all-circles entry, otherwise an entry of
     * countryCodes.
     */
    public static String selectedCountry;
    /**
     * Created lazily by showPhotoCapture; startCapture and uploadPhoto dereference it, so they
     * depend on that screen having created it first.
     */
    private CameraCapture camera;
    /**
     * Thread for the SMS sender started by startSending.
     */
    public Thread sendThread;

    /**
     * Only stores the collaborators; no screen is shown until a show method is called.
     */
    public VCircleController(final AppController ui, final Display display, final UserProfile contacts, final FoodDatabase countries, final AccountStore account) {
        super();
        this.ui = ui;
        this.display = display;
        this.contacts = contacts;
        this.countries = countries;
        this.account = account;
    }

    /**
     * Back, and Cancel everywhere except on the progress screen (id 69), return through goBack.
     * Select commands read the list index and branch on screenId. Every other command is matched
     * by identity, mostly together with screenId, and a combination that matches nothing falls
     * through to the plain return without any effect.
     */
    public final void commandAction(final Command c, final Displayable d) {
        // Cancel on screen 69 is kept out of the back path so that it reaches cancelRequest
        // further down, which stops the running request before navigating back.
        if (c != AppController.backCommand && (c != AppController.cancelCommand || this.ui.screenId == 69)) {
            // List.SELECT_COMMAND is what an implicit list fires when an item is chosen directly,
            // so it is handled the same as the app's own Select command.
            if (c != AppController.selectCommand && c != List.SELECT_COMMAND) {
                if (c == VCircleController.sendSmsCommand) {
                    this.sendSmsToNumber((Form)d);
                    return;
                }
                // Save is shared by the new-contact form (119) and the login form (52); on any
                // other screen it does nothing.
                if (c == AppController.saveCommand) {
                    if (this.ui.screenId == 119) {
                        this.saveContact((Form)d, false);
                        return;
                    }
                    if (this.ui.screenId == 52) {
                        this.submitLogin((Form)d);
                        return;
                    }
                }
                else if (c == AppController.confirmSaveCommand) {
                    // Confirm-save appears only on the edit-contact form, which passes true so
                    // that saveContact overwrites the existing record.
                    if (this.ui.screenId == 119) {
                        this.saveContact((Form)d, true);
                        return;
                    }
                }
                else if (c == AppController.editCommand) {
                    if (this.ui.screenId == 120) {
                        this.showContactForm(true);
                        return;
                    }
                }
                else if (c == AppController.deleteCommand) {
                    // Delete is offered on all three recipient-list screens but acts only on the
                    // contacts list (118). Entry 0 there is "New Contact", so entry 3 maps to
                    // contact 2; choosing entry 0 does nothing.
                    if (this.ui.screenId == 118) {
                        this.ui.pushScreen(this.ui.currentList);
                        final byte index = (byte)((List)d).getSelectedIndex();
                        if (index > 0) {
                            this.contacts.currentShort = (short)(index - 1);
                            this.ui.showAlert("Delete", "Are you sure you want to delete \"" + this.contacts.contactNames[this.contacts.currentShort] + '\"' + '?', AlertType.WARNING, true, null, true, this);
                            // Set after showAlert so that the OK on the confirmation alert is
                            // routed to deleteContact with the index stored just above.
                            this.ui.screenId = 121;
                        }
                        return;
                    }
                }
                else if (c == AppController.okCommand) {
                    // OK serves three screens: the delete confirmation (121), the view-members
                    // form (137) and the "Contact V-Circles?" prompt (134).
                    if (this.ui.screenId == 121) {
                        this.deleteContact((byte)this.contacts.currentShort);
                        return;
                    }
                    if (this.ui.screenId == 137) {
                        this.submitViewMembers((Form)d);
                        return;
                    }
                    if (this.ui.screenId == 134) {
                        this.sendPendingRequest();
                        return;
                    }
                }
                else {
                    // Create is valid only on the create/join form (141), which the create variant
                    // of showCircleForm sets.
                    if (c == VCircleController.createCommand) {
                        if (this.ui.screenId == 141) {
                            this.submitCircleForm((Form)d, true, false);
                            return;
                        }
                    }
                    else if (c == VCircleController.joinCircleCommand) {
                        // Join on 141 comes from a form with an editable name and code field,
                        // while Join on 126 comes from a public circle whose name is fixed, so the
                        // third argument tells submitCircleForm which item layout to read.
                        if (this.ui.screenId == 141) {
                            this.submitCircleForm((Form)d, false, false);
                            return;
                        }
                        if (this.ui.screenId == 126) {
                            this.submitCircleForm((Form)d, false, true);
                            return;
                        }
                    }
                    else if (c == VCircleController.inviteCommand) {
                        if (this.ui.screenId == 142) {
                            this.submitInvite((Form)d);
                            return;
                        }
                    }
                    else if (c == AppController.cancelCommand) {
                        // Because of the first test in this method, Cancel only reaches here when
                        // screenId is 69, that is while a request is in progress.
                        if (this.ui.screenId == 69) {
                            this.cancelRequest();
                            return;
                        }
                    }
                    else {
                        // These commands are acted on whatever screenId holds, since each is added
                        // only to the forms that need it.
                        if (c == VCircleController.sendMessageCommand) {
                            this.showMessageForm(false, false, "", false);
                            return;
                        }
                        if (c == VCircleController.sendCommand) {
                            this.sendMessage((Form)d, false);
                            return;
                        }
                        if (c == VCircleController.sendToAllCommand) {
                            this.sendMessage((Form)d, true);
                            return;
                        }
                        if (c == VCircleController.replyCommand) {
                            this.showMessageForm(true, false, "", false);
                            return;
                        }
                        if (c == VCircleController.addContactCommand) {
                            this.addMemberToContacts();
                            return;
                        }
                        // Refresh appears on the circle list (125) and the member list (138), and
                        // each refetch bypasses its own cache.
                        if (c == VCircleController.refreshCommand) {
                            if (this.ui.screenId == 125) {
                                this.refreshCircles();
                                return;
                            }
                            if (this.ui.screenId == 138) {
                                this.refreshMembers();
                                return;
                            }
                        }
                        else {
                            if (c == VCircleController.getPhotoCommand) {
                                this.requestPhoto();
                                return;
                            }
                            if (c == VCircleController.captureCommand) {
                                this.startCapture();
                                return;
                            }
                            if (c == VCircleController.uploadCommand) {
                                this.uploadPhoto();
                                return;
                            }
                        }
                    }
                }
                return;
            }
            // The index is narrowed to byte for the short menus. Handlers whose lists grow with
            // data (countries, circles, search results, groups) read getSelectedIndex again as a
            // short.
            final byte index = (byte)((List)d).getSelectedIndex();
            if (this.ui.screenId == 140) {
                this.handleMainMenu(index);
            }
            else if (this.ui.screenId == 123) {
                this.handleCreateJoinMenu(index);
            }
            else if (this.ui.screenId == 124) {
                this.selectCountry((short)((List)d).getSelectedIndex(), true);
            }
            else if (this.ui.screenId == 118) {
                this.handleContactsMenu(index);
            }
            else if (this.ui.screenId == 122) {
                this.handleRecipientMenu(index);
            }
            else if (this.ui.screenId == 136) {
                this.handleRecipientChoice(index);
            }
            else if (this.ui.screenId == 138) {
                // Picking a member shows their details; that screen's commands then act on the
                // member index stored there as currentShort.
                this.showMemberDetail((short)index);
            }
            else if (this.ui.screenId == 143) {
                this.showMessage(index);
            }
            else if (this.ui.screenId == 144) {
                this.handleMessagesMenu(index);
            }
            else if (this.ui.screenId == 131) {
                this.handleMessageOptions(index);
            }
            else if (this.ui.screenId == 125) {
                this.showCircleActions((short)((List)d).getSelectedIndex());
            }
            else if (this.ui.screenId == 127) {
                this.handleCircleAction(index);
            }
            else if (this.ui.screenId == 130) {
                this.handleMembersMenu(index);
            }
            else if (this.ui.screenId == 133) {
                this.selectFoundCountry((short)((List)d).getSelectedIndex());
            }
            else if (this.ui.screenId == 135) {
                this.selectGroup((short)((List)d).getSelectedIndex());
            }
            return;
        }
        // Navigates back one step; the returned Displayable is not needed here.
        this.ui.goBack((short)(-1));
    }

    /**
     * Builds the top V-Circles menu; the five entries are matched by position in handleMainMenu,
     * so their order must not change independently.
     */
    public final void showMainMenu() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = { "Public V-Circles", "Invite To V-Circle", "Create V-Circles", "V-Circle Members", "Messages" };
        final String[] commandImages = { "circle_s.png", "circle_s.png", "myitem.png", "circle_s.png", "up.png" };
        this.ui.currentList = AppController.createList("V-Circles", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 140;
        this.display.setCurrent(this.ui.currentList);
    }

    /**
     * Pushes the menu so the sub-screen can return to it, and calls reset on the profile cache
     * before opening any of the five branches.
     */
    private void handleMainMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        this.contacts.reset();
        switch (b) {
            case 0: {
                this.showPublicCircles();
                break;
            }
            case 1: {
                this.showInviteForm();
                break;
            }
            case 2: {
                this.showCreateJoinMenu();
                break;
            }
            case 3: {
                this.showMembersMenu();
                break;
            }
            case 4: {
                this.showMessagesMenu();
                break;
            }
        }
    }

    /**
     * Entry 0 becomes "Search..." and entry 1 "All Public V-Circles", and entry n+1 holds
     * countryNames[n]. Writing entry 1 therefore hides countryNames[0]. With names {X, A, B} the
     * list reads Search, All, A, B, and picking entry 2 makes selectCountry use countryCodes[1].
     */
    private void showPublicCircles() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = new String[this.countries.countryNames.length + 1];
        commandStrings[0] = "";
        for (short n = 0; n < this.countries.countryNames.length; ++n) {
            commandStrings[n + 1] = this.countries.countryNames[n];
        }
        commandStrings[1] = "All Public V-Circles";
        final String[] commandImages = { "circle_s.png" };
        this.ui.currentList = AppController.createList("Public V-Circles", commandStrings, commandImages, commands, false, false, this);
        // If the icon fails to load, set is never called and entry 0 keeps the empty string from
        // the array instead of "Search...".
        try {
            this.ui.currentList.set(0, "Search...", Image.createImage("/images/myitem.png"));
        }
        catch (IOException ex) {}
        this.ui.screenId = 124;
        this.display.setCurrent(this.ui.currentList);
    }

    /**
     * The flag is true when the call comes from the country list, which is then pushed for back
     * navigation; entry 0 opens the country search and entry 1 maps to the code "all".
     */
    private void selectCountry(final short n, final boolean b) {
        if (b) {
            this.ui.pushScreen(this.ui.currentList);
        }
        String s = null;
        if (n == 0) {
            this.ui.showCountrySearch();
            return;
        }
        if (n == 1) {
            s = "all";
        }
        else {
            // Entry n of the list holds countryNames[n-1], so the matching code is
            // countryCodes[n-1].
            s = this.countries.countryCodes[(short)(n - 1)];
        }
        this.showCountryGroups(s);
    }

    /**
     * Groups do not depend on the country: the code-14 request goes out with an empty table, to
     * which sendRequest may add credentials, and the country is only remembered for the later
     * circle request.
     */
    private void showCountryGroups(final String selectedCountry) {
        VCircleController.selectedCountry = selectedCountry;
        if (VCircleController.circleGroups != null && VCircleController.circleGroups.length > 0) {
            this.showCircleGroupsScreen();
            return;
        }
        VCircleController.circleGroups = null;
        VCircleController.groupCodes = null;
        final Hashtable hashtable = new Hashtable();
        this.sendRequest(hashtable, (byte)14);
    }

    /**
     * Shows "No Groups" when nothing was loaded; selectGroup then does nothing because groupCodes
     * is also null.
     */
    private Displayable showCircleGroupsScreen() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        String[] circleGroups = { "No Groups" };
        if (VCircleController.circleGroups != null) {
            circleGroups = VCircleController.circleGroups;
        }
        final String[] commandImages = { "circle_s.png" };
        this.ui.currentList = AppController.createList("Public V-Circles Groups", circleGroups, commandImages, commands, false, false, this);
        this.ui.screenId = 135;
        this.display.setCurrent(this.ui.currentList);
        return this.ui.currentList;
    }

    /**
     * The position picked in the group list indexes groupCodes directly, relying on its order
     * matching circleGroups.
     */
    private void selectGroup(final short n) {
        if (VCircleController.groupCodes != null) {
            this.ui.pushScreen(this.ui.currentList);
            VCircleController.selectedGroup = VCircleController.groupCodes[n];
            this.requestCircles(VCircleController.selectedCountry, VCircleController.selectedGroup);
        }
    }

    /**
     * Cached circles are reused only when the list is non-empty and both the country and the group
     * equal the stored key. Otherwise the list is cleared, the new key is recorded and request 9
     * is sent, and onConnectResult shows showCircleList when it completes.
     */
    private void requestCircles(final String countryCode, final String groupName) {
        if (this.contacts.circleNames != null && this.contacts.circleNames.length > 0 && countryCode.equals(this.contacts.circleCountryCode) && groupName.equals(this.contacts.circleGroupName)) {
            this.showCircleList();
            return;
        }
        this.contacts.circleNames = null;
        this.contacts.circleCountryCode = countryCode;
        this.contacts.circleGroupName = groupName;
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("countryCode", countryCode);
        hashtable.put("groupName", groupName);
        this.sendRequest(hashtable, (byte)9);
    }

    /**
     * searchResultIndices maps a position in the search results to an index into countryCodes; if
     * it holds 7 at position 0, picking the first result browses countryCodes[7]. With no results
     * the list is still pushed but nothing else happens.
     */
    private void selectFoundCountry(final short n) {
        this.ui.pushScreen(this.ui.currentList);
        String selectedCountry = null;
        if (this.countries.searchResultIndices != null && this.countries.searchResultIndices.length > 0) {
            selectedCountry = this.countries.countryCodes[this.countries.searchResultIndices[n]];
            this.showCountryGroups(selectedCountry);
        }
    }

    /**
     * Nulling the list defeats the cache test in requestCircles, so the same country and group key
     * is fetched again.
     */
    private void refreshCircles() {
        this.contacts.circleNames = null;
        this.requestCircles(this.contacts.circleCountryCode, this.contacts.circleGroupName);
    }

    /**
     * Each entry reads as the name followed by its member count, for example "Runners (12)"; an
     * empty or missing list shows the "No V-Circles" placeholder.
     */
    private Displayable showCircleList() {
        final Command[] commands = { AppController.selectCommand, VCircleController.refreshCommand, AppController.backCommand };
        String[] array = { "No V-Circles" };
        if (this.contacts.circleNames != null && this.contacts.circleNames.length > 0) {
            array = new String[this.contacts.circleNames.length];
            for (short n = 0; n < array.length; ++n) {
                array[n] = this.contacts.circleNames[n] + " (" + this.contacts.circleMemberCounts[n] + ")";
            }
        }
        final String[] commandImages = { "circle_s.png" };
        this.ui.currentList = AppController.createList("Public V-Circles", array, commandImages, commands, false, false, this);
        this.ui.screenId = 125;
        this.display.setCurrent(this.ui.currentList);
        return this.ui.currentList;
    }

    /**
     * Stores the chosen circle index in currentShort, which handleCircleAction and showCircleInfo
     * read afterwards.
     */
    private void showCircleActions(final short currentShort) {
        if (this.contacts.circleNames != null) {
            this.ui.pushScreen(this.ui.currentList);
            this.contacts.currentShort = currentShort;
            final Command[] commands = { AppController.selectCommand, AppController.backCommand };
            final String[] commandStrings = { "View All Members", "Join V-Circle", "View V-Circle Details" };
            final String[] commandImages = { "circle_s.png" };
            this.ui.currentList = AppController.createList(this.contacts.circleNames[currentShort], commandStrings, commandImages, commands, false, false, this);
            this.ui.screenId = 127;
            this.display.setCurrent(this.ui.currentList);
        }
    }

    /**
     * 0 fetches members with code 5, which marks the list as public; 1 opens the join form with
     * the circle name fixed; 2 shows the stored circle details.
     */
    private void handleCircleAction(final byte b) {
        switch (b) {
            case 0: {
                this.requestCircleMembers(this.contacts.circleNames[this.contacts.currentShort], (byte)5);
                break;
            }
            case 1: {
                this.showCircleForm(false, true, this.contacts.circleNames[this.contacts.currentShort]);
                break;
            }
            case 2: {
                this.showCircleInfo(this.contacts.currentShort);
                break;
            }
        }
    }

    /**
     * The region is turned into text through lookupRegion on the circle's stored region value.
     */
    private void showCircleInfo(final short n) {
        this.ui.pushScreen(this.ui.currentList);
        final Form currentForm = new Form("V-Circle Info");
        currentForm.append(new StringItem("Name", this.contacts.circleNames[n]));
        currentForm.append(new StringItem("Members", String.valueOf(this.contacts.circleMemberCounts[n])));
        currentForm.append(new StringItem("Region", this.countries.lookupRegion(this.contacts.circleRegions[n])));
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.display.setCurrent(currentForm);
    }

    /**
     * The two entries map to positions 0 and 1 in handleCreateJoinMenu.
     */
    private void showCreateJoinMenu() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = { "Create V-Circle", "Join V-Circle" };
        final String[] commandImages = { "circle_s.png", "circle_s.png" };
        this.ui.currentList = AppController.createList("Create V-Circles", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 123;
        this.display.setCurrent(this.ui.currentList);
    }

    /**
     * Both entries open the same form builder, differing only in the create flag, and the name
     * starts empty.
     */
    private void handleCreateJoinMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        if (b == 0) {
            this.showCircleForm(true, false, "");
        }
        else if (b == 1) {
            this.showCircleForm(false, false, "");
        }
    }

    /**
     * Prefills the circle field with the stored circle name when credentials exist.
     */
    private void showInviteForm() {
        final String[] credentials = this.account.getCredentials();
        String s = "";
        if (credentials != null) {
            s = credentials[2];
        }
        final Form currentForm = new Form("Invite to V-Circle");
        currentForm.append("Enter the V-Circle name and choose \"Invite\" to send an invitation to join the V-Circle\n");
        currentForm.append(new TextField("V-Circle:", s, 20, 0));
        currentForm.addCommand(VCircleController.inviteCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 142;
        this.display.setCurrent(currentForm);
    }

    /**
     * Item 0 is the instruction text, so the name field is item 1. A valid name is kept in
     * circleName with content type 2, and the SMS recipient list follows, where the chosen
     * recipient triggers the invitation text.
     */
    private void submitInvite(final Form form) {
        final String trim = ((TextField)form.get(1)).getString().trim();
        String string = null;
        boolean b = false;
        if (trim.equals("")) {
            b = true;
            string = "Enter a V-Circle name";
        }
        if (b) {
            this.ui.showAlert("Error", string, AlertType.ERROR, false, null, true, this);
            return;
        }
        VCircleController.circleName = trim;
        VCircleController.smsContentType = 2;
        this.showRecipientList(true, false);
    }

    /**
     * The first flag selects create or join, and the second means the name comes fixed as the
     * third argument. Item positions here are read back by index in submitCircleForm. Create: 0
     * intro, 1 name, 2 admin, 3–4 passwords, 5 country, 6 public, 7 external, 8 spacer, 9 heading,
     * 10 username. Join: 0 intro, 1 name, 2 code, 3 username, 4–5 passwords. Fixed join drops the
     * code field.
     */
    private void showCircleForm(final boolean b, final boolean b2, final String s) {
        String intro = "";
        String title = "";
        if (b) {
            title = "Create V-Circle";
            intro = "Enter a V-Circle name and click Create. A new V-Circle account will be created with your V-Circle name and password.\n";
        }
        else {
            title = "Join V-Circle";
            intro = "To join a V-Circle enter the V-Circle name and choose a username and password for your account.\n";
        }
        final String[] credentials = this.account.getCredentials();
        String s2 = "";
        String s3 = "";
        if (credentials != null) {
            s2 = credentials[0];
            s3 = credentials[2];
        }
        final Form currentForm = new Form(title);
        currentForm.append(intro);
        if (b2) {
            currentForm.append(new StringItem("V-Circle:", s));
        }
        else {
            // Constraint 0 is ANY; the password fields below use 65536, the PASSWORD modifier,
            // which masks input.
            currentForm.append(new TextField("V-Circle:", s3, 20, 0));
        }
        if (b) {
            currentForm.append(new TextField("Admin Username:", "", 20, 0));
        }
        else {
            if (!b2) {
                currentForm.append(new TextField("V-Circle Code:", "", 10, 0));
            }
            currentForm.append(new TextField("Username:", s2, 20, 0));
        }
        // Both password fields have the same maximum of 20 characters, so the match test in
        // submitCircleForm compares like with like.
        currentForm.append(new TextField("Password:", "", 20, 65536));
        currentForm.append(new TextField("Re-enter Password:", "", 20, 65536));
        if (b) {
            // A copy of countryNames in which entry 0 is shown as "Global V-Circle";
            // submitCircleForm turns index 0 into an empty country code and any other index i into
            // countryCodes[i].
            final String[] selectedIndex = new String[this.countries.countryNames.length];
            for (short n = 0; n < selectedIndex.length; ++n) {
                selectedIndex[n] = this.countries.countryNames[n];
            }
            selectedIndex[0] = "Global V-Circle";
            // Type 4 is a POPUP choice; its Search command is handled by the AppController item
            // listener rather than by this class.
            final ChoiceGroup choiceGroup = new ChoiceGroup("Country:", 4, selectedIndex, null);
            choiceGroup.setSelectedIndex(0, true);
            choiceGroup.addCommand(AppController.searchCommand);
            choiceGroup.setItemCommandListener(this.ui);
            currentForm.append(choiceGroup);
            // Type 2 is MULTIPLE, used here as a single checkbox that starts ticked; the same
            // applies to the next group.
            final ChoiceGroup choiceGroup2 = new ChoiceGroup("", 2, new String[] { "make V-Circle public." }, null);
            choiceGroup2.setSelectedIndex(0, true);
            currentForm.append(choiceGroup2);
            final ChoiceGroup choiceGroup3 = new ChoiceGroup("", 2, new String[] { "allow external V-Circles Messages." }, null);
            choiceGroup3.setSelectedIndex(0, true);
            currentForm.append(choiceGroup3);
            currentForm.append(new Spacer(currentForm.getWidth(), 5));
            currentForm.append("Join V-Circle");
            currentForm.append(new TextField("Username:", s2, 20, 0));
            currentForm.addCommand(VCircleController.createCommand);
        }
        else {
            currentForm.addCommand(VCircleController.joinCircleCommand);
        }
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        // 126 marks the fixed-name join, which commandAction passes on with the third argument
        // true, and 141 covers both create and the free-form join.
        if (b2) {
            this.ui.screenId = 126;
        }
        else {
            this.ui.screenId = 141;
        }
        this.display.setCurrent(currentForm);
    }

    /**
     * Field positions follow showCircleForm. In the free join the username sits at item 3 and the
     * passwords at 4 and 5; in the fixed join they sit at 2, 3 and 4; in create the admin is item
     * 2, the passwords 3 and 4, the choices 5 to 7 and the username 10, read through n8 + 2.
     */
    private void submitCircleForm(final Form form, final boolean b, boolean b2) {
        int n = 0;
        int n2 = 0;
        String name = "";
        String code = "";
        String adminUsername = "";
        String username = "";
        String countryCode = "";
        boolean allowExternal = true;
        boolean isPublic = false;
        if (b2) {
            n2 = 2;
            name = ((StringItem)form.get(1)).getText().trim();
        }
        else {
            n2 = 2;
            name = ((TextField)form.get(1)).getString().trim();
        }
        System.out.println("name: " + name);
        if (b) {
            n = 3;
            adminUsername = ((TextField)form.get(2)).getString().trim();
        }
        else {
            if (!b2) {
                n2 = 3;
                code = ((TextField)form.get(2)).getString().trim();
            }
            n = n2 + 1;
            username = ((TextField)form.get(n2)).getString().trim();
        }
        System.out.println("username: " + username);
        final int n4 = n + 1;
        final String password = ((TextField)form.get(n)).getString().trim();
        final int n5 = n4 + 1;
        final String password2 = ((TextField)form.get(n4)).getString().trim();
        // The create form also carries the country, public and external-message choices, read in
        // order from item 5, and its member username at item 10.
        if (b) {
            final int n6 = n5 + 1;
            final short selectedIndex = (short)((ChoiceGroup)form.get(n5)).getSelectedIndex();
            if (selectedIndex == 0) {
                countryCode = "";
            }
            else {
                countryCode = this.countries.countryCodes[selectedIndex];
            }
            final int n7 = n6 + 1;
            isPublic = ((ChoiceGroup)form.get(n6)).isSelected(0);
            final int n8 = n7 + 1;
            allowExternal = ((ChoiceGroup)form.get(n7)).isSelected(0);
            username = ((TextField)form.get(n8 + 2)).getString().trim();
        }
        // Checks run in order and the first failure is shown. The name rule is skipped for the
        // fixed join, whose name came from the server list. For example, a create with admin "bob"
        // and username "bob" passes every earlier check and fails on "must be different".
        boolean b5 = false;
        String error = "";
        if (name.equals("")) {
            error = "Enter a V-Circle Name.";
            b5 = true;
        }
        else if (!b2 && !AppController.isAlphanumeric(name, true)) {
            error = "V-Circle names can only contain alpha-numeric characters and spaces.";
            b5 = true;
        }
        else if (password.equals("")) {
            error = "Enter a password.";
            b5 = true;
        }
        else if (password2.equals("")) {
            error = "Re-enter your password.";
            b5 = true;
        }
        else if (!password.equals(password2)) {
            error = "Passwords do not match";
            b5 = true;
        }
        else if (username.equals("")) {
            error = "Enter a Username";
            b5 = true;
        }
        else if (b && adminUsername.equals("")) {
            error = "Enter an Admin Username";
            b5 = true;
        }
        else if (b && username.equals(adminUsername)) {
            error = "Admin username and your username must be different.";
            b5 = true;
        }
        else if (!AppController.isAlphanumeric(username, false) || (b && !AppController.isAlphanumeric(adminUsername, false))) {
            error = "Usernames can only contain alpha-numeric characters.";
            b5 = true;
        }
        if (b5) {
            this.ui.showAlert("Error", error, AlertType.ERROR, false, null, true, this);
            return;
        }
        // Credentials are stored before the request is sent, so sendRequest already finds a
        // non-empty password and does not divert to the login form.
        this.account.storeCredentials(username, password, name, false);
        final Hashtable hashtable = new Hashtable();
        hashtable.put("circle", name);
        hashtable.put("circleAdminUsername", adminUsername);
        hashtable.put("username", username);
        hashtable.put("password", password);
        hashtable.put("code", code);
        hashtable.put("countryCode", countryCode);
        // Values in this table are not all strings; sendRequest casts only the "password" entry to
        // String.
        hashtable.put("isPublic", new Boolean(isPublic));
        hashtable.put("allowExternalMsgs", new Boolean(allowExternal));
        // Code 1 is create and 2 is join; onConnectResult treats a successful result for either as
        // the trigger for a profile upload.
        byte b6 = 0;
        if (b) {
            b6 = 1;
        }
        else {
            b6 = 2;
        }
        this.sendRequest(hashtable, b6);
    }

    /**
     * Entry 0 downloads a member list and entry 1 opens the saved contacts, matched by position in
     * handleMembersMenu.
     */
    private void showMembersMenu() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = { "Download Members", "V-Circle Contacts" };
        final String[] commandImages = { "person.png" };
        this.ui.currentList = AppController.createList("V-Circle Members", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 130;
        this.display.setCurrent(this.ui.currentList);
    }

    private void handleMembersMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        if (b == 0) {
            this.showViewMembersForm();
        }
        else if (b == 1) {
            this.showRecipientList(false, false);
        }
    }

    /**
     * Item 0 is the explanation text and the circle name is item 1, prefilled from the stored
     * circle name.
     */
    private void showViewMembersForm() {
        final String[] credentials = this.account.getCredentials();
        String s = "";
        if (credentials != null) {
            s = credentials[2];
        }
        final Form currentForm = new Form("View Members");
        currentForm.append("Download a list of current V-Circle members to view their short profiles.");
        currentForm.append(new TextField("V-Circle:", s, 20, 0));
        currentForm.addCommand(AppController.okCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 137;
        this.display.setCurrent(currentForm);
    }

    /**
     * Applies the same name rules as the create form and then requests members with code 4, which
     * refreshMembers later treats as non-public.
     */
    private void submitViewMembers(final Form form) {
        final String trim = ((TextField)form.get(1)).getString().trim();
        boolean b = false;
        String s = null;
        if (trim.equals("")) {
            s = "Enter a V-Circle Name.";
            b = true;
        }
        else if (!AppController.isAlphanumeric(trim, true)) {
            s = "V-Circle names can only contain alpha-numeric characters and spaces.";
            b = true;
        }
        if (b) {
            this.ui.showAlert("Error", s, AlertType.ERROR, false, null, true, this);
            return;
        }
        this.requestCircleMembers(trim, (byte)4);
    }

    /**
     * Reuses the cached members when the list is non-empty and belongs to the same circle.
     * Otherwise it records the circle, notes whether code 5 (public) was used so refresh repeats
     * it, and saves the circle name that addMemberToContacts files new contacts under.
     */
    private void requestCircleMembers(final String circle, final byte b) {
        if (this.contacts.memberNames != null && this.contacts.memberNames.length > 0 && circle.equals(this.contacts.memberCircle)) {
            this.showMemberList();
            return;
        }
        this.contacts.memberNames = null;
        this.contacts.memberCircle = circle;
        if (b == 5) {
            this.contacts.publicMemberList = true;
        }
        else {
            this.contacts.publicMemberList = false;
        }
        this.contacts.contactCircleName = circle;
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("circle", circle);
        this.sendRequest(hashtable, b);
    }

    /**
     * Clearing the list forces a refetch with the same circle and the same request code as before.
     */
    private void refreshMembers() {
        this.contacts.memberNames = null;
        this.requestCircleMembers(this.contacts.memberCircle, (byte)(this.contacts.publicMemberList ? 5 : 4));
    }

    /**
     * The first flag is SMS mode and the second message mode; n counts the fixed leading entries,
     * 1 for the contact list and 2 in the other modes. With three contacts in SMS mode there are
     * five entries, and entry 4 leads to sendSmsToContact(2). The screenId chosen here is what
     * routes the selection.
     */
    private Displayable showRecipientList(final boolean b, final boolean b2) {
        String title = "V-Circle Members";
        int n = 1;
        if (b2) {
            n = 2;
            title = "Leave Message";
        }
        else if (b) {
            n = 2;
            title = "SMS";
        }
        // Called before contactNames is read below, and the list is built from whatever
        // contactNames holds after this call.
        this.account.storeContact("", "", 0, (byte)0, "", "", "", 0, false, false, true);
        int count = 0;
        if (this.contacts.contactNames != null) {
            count = this.contacts.contactNames.length;
        }
        final String[] commandStrings = new String[count + n];
        final String[] commandImages = new String[count + n];
        if (b) {
            if (b2) {
                commandStrings[0] = "Enter Member Name";
                commandStrings[1] = "To V-Circle Noticeboard";
                commandImages[0] = "myitem.png";
                commandImages[1] = "people.png";
            }
            else {
                commandStrings[0] = "Enter Number";
                commandStrings[1] = "Send to All";
                commandImages[0] = "myitem.png";
                commandImages[1] = "people.png";
            }
        }
        else {
            commandStrings[0] = "New Contact";
            commandImages[0] = "myitem.png";
        }
        for (short n2 = 0; n2 < count; ++n2) {
            commandStrings[n2 + n] = this.contacts.contactNames[n2];
            commandImages[n2 + n] = "person.png";
        }
        // Delete is added in every mode, but commandAction honours it only on the contacts list
        // (118).
        final Command[] commands = { AppController.selectCommand, AppController.backCommand, AppController.deleteCommand };
        this.ui.currentList = AppController.createList(title, commandStrings, commandImages, commands, false, false, this);
        if (b2 && b) {
            this.ui.screenId = 136;
        }
        else if (b) {
            this.ui.screenId = 122;
        }
        else {
            this.ui.screenId = 118;
        }
        this.display.setCurrent(this.ui.currentList);
        return this.ui.currentList;
    }

    /**
     * Entry 0 opens a blank contact form; any other entry b shows contact b-1.
     */
    private void handleContactsMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        if (b == 0) {
            this.showContactForm(false);
        }
        else {
            this.showContact((byte)(b - 1));
        }
    }

    /**
     * The flag selects editing, which prefills from currentShort as set by showContact and pushes
     * the view form so back returns to it. Item order 0 circle, 1 name, 2 age, 3 gender, 4
     * location, 5 mobile, 6 email is what saveContact reads by index.
     */
    private void showContactForm(final boolean b) {
        String s = "0";
        String circle = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        byte b2 = 0;
        String s6 = null;
        if (b) {
            this.ui.pushScreen(this.ui.currentForm);
            final short currentShort = this.contacts.currentShort;
            circle = this.contacts.contactCircles[currentShort];
            s2 = this.contacts.contactNames[currentShort];
            s = String.valueOf(this.contacts.contactAges[currentShort]);
            b2 = this.contacts.contactGenders[currentShort];
            s3 = this.contacts.contactLocations[currentShort];
            s4 = this.contacts.contactMobiles[currentShort];
            s5 = this.contacts.contactEmails[currentShort];
            s6 = "Edit Contact";
        }
        else {
            this.account.getCredentials();
            s6 = "New Contact";
        }
        final Form currentForm = new Form(s6);
        currentForm.append(new TextField("V-Circle:", circle, 30, 0));
        currentForm.append(new TextField("Member Name:", s2, 30, 0));
        // Constraint 2 is NUMERIC, so age entry takes digits only; mobile below uses 3
        // (PHONENUMBER) and email uses 1 (EMAILADDR).
        currentForm.append(new TextField("Age:", s, 30, 2));
        // Type 1 is EXCLUSIVE, so exactly one gender is selected; any stored value other than 0
        // selects the second entry.
        final ChoiceGroup choiceGroup = new ChoiceGroup("Gender:", 1, UserProfile.genderNames, null);
        if (b2 == 0) {
            choiceGroup.setSelectedIndex(0, true);
        }
        else {
            choiceGroup.setSelectedIndex(1, true);
        }
        currentForm.append(choiceGroup);
        currentForm.append(new TextField("Location:", s3, 30, 0));
        currentForm.append(new TextField("Mobile:", s4, 30, 3));
        currentForm.append(new TextField("Email:", s5, 30, 1));
        if (b) {
            currentForm.addCommand(AppController.confirmSaveCommand);
        }
        else {
            currentForm.addCommand(AppController.saveCommand);
        }
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 119;
        this.display.setCurrent(currentForm);
    }

    /**
     * The flag is true when editing; the record then keeps its id from contactIds, while a new
     * contact passes id 0. After saving, the list is rebuilt and the "Saved" alert is shown on top
     * of it.
     */
    private void saveContact(final Form form, final boolean b) {
        final String trim = ((TextField)form.get(0)).getString().trim();
        final String trim2 = ((TextField)form.get(1)).getString().trim();
        final String trim3 = ((TextField)form.get(2)).getString().trim();
        int age = 0;
        if (trim3 != "") {
            // Any text that is not a number, including an empty field, makes parseInt throw
            // NumberFormatException and leaves the age at 0.
            try {
                age = Integer.parseInt(trim3);
            }
            catch (NumberFormatException ex) {}
        }
        // Gender index 1 is stored as 1 and every other index as 0.
        final byte gender = (byte)((ChoiceGroup)form.get(3)).getSelectedIndex();
        int n = 0;
        if (gender == 1) {
            n = 1;
        }
        final String trim4 = ((TextField)form.get(4)).getString().trim();
        final String trim5 = ((TextField)form.get(5)).getString().trim();
        final String trim6 = ((TextField)form.get(6)).getString().trim();
        boolean b2 = false;
        String s = "";
        // Only the circle and member name are required; the circle check comes first, so with both
        // empty the alert asks for the V-Circle name.
        if (trim.equals("")) {
            b2 = true;
            s = "V-Circle name.";
        }
        else if (trim2.equals("")) {
            b2 = true;
            s = " Member Name.";
        }
        if (b2) {
            this.ui.showAlert("Error", "Enter a " + s, AlertType.ERROR, false, null, true, this);
            return;
        }
        if (b) {
            this.account.storeContact(trim, trim2, age, (byte)n, trim4, trim5, trim6, this.contacts.contactIds[this.contacts.currentShort], true, false, false);
        }
        else {
            this.account.storeContact(trim, trim2, age, (byte)n, trim4, trim5, trim6, 0, false, false, false);
        }
        // Leaves the form before the contact list is rebuilt, so the new list replaces it on the
        // display.
        this.ui.goBack((short)(-1));
        final Displayable recipientList = this.showRecipientList(false, false);
        this.ui.showAlert("Saved", "Contact Saved", AlertType.INFO, false, recipientList, true, this);
    }

    /**
     * Stores the index in currentShort because Edit (showContactForm) and the confirmed save read
     * it from there.
     */
    private void showContact(final byte b) {
        this.contacts.currentShort = b;
        final Form form = new Form("View");
        form.append(new StringItem("V-Circle:", this.contacts.contactCircles[b]));
        form.append(new StringItem("Member Name:", this.contacts.contactNames[b]));
        form.append(new StringItem("Age:", String.valueOf(this.contacts.contactAges[b])));
        String s = "Male";
        if (this.contacts.contactGenders[b] == 1) {
            s = "Female";
        }
        form.append(new StringItem("Gender:", s));
        form.append(new StringItem("Location:", this.contacts.contactLocations[b]));
        form.append(new StringItem("Mobile:", this.contacts.contactMobiles[b]));
        form.append(new StringItem("Email:", this.contacts.contactEmails[b]));
        form.addCommand(AppController.editCommand);
        form.addCommand(AppController.backCommand);
        form.setCommandListener(this);
        this.ui.currentForm = form;
        this.ui.screenId = 120;
        this.display.setCurrent(form);
    }

    /**
     * Passes the contact's id with the tenth argument set to true and blank fields elsewhere, then
     * resets the cache and rebuilds the contact list.
     */
    private void deleteContact(final byte b) {
        final short n = this.contacts.contactIds[b];
        this.account.storeContact("", "", 0, (byte)0, "", "", "", n, false, true, false);
        this.ui.goBack((short)(-1));
        this.contacts.reset();
        this.showRecipientList(false, false);
    }

    /**
     * SMS recipient list: entry 0 asks for a number, entry 1 sends to every saved contact, and
     * entry b sends to contact b-2.
     */
    private void handleRecipientMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        if (b == 0) {
            this.showChooseContactForm();
        }
        else if (b == 1) {
            this.sendSmsToContacts();
        }
        else {
            this.sendSmsToContact((byte)(b - 2));
        }
    }

    /**
     * Message recipient list: entry 0 lets the user type a member name, entry 1 posts to the
     * noticeboard, and entry b addresses contact b-2 by name.
     */
    private void handleRecipientChoice(final byte b) {
        if (b == 0) {
            this.showMessageForm(false, true, "", false);
        }
        else if (b == 1) {
            this.showMessageForm(false, true, "", true);
        }
        else {
            this.showMessageForm(false, false, this.contacts.contactNames[(byte)(b - 2)], false);
        }
    }

    /**
     * No screenId is set here because Send SMS is acted on regardless of screen; the number field
     * is item 1.
     */
    private void showChooseContactForm() {
        final Form currentForm = new Form("Choose Contact");
        currentForm.append("Enter a contact number below\n");
        currentForm.append(new TextField("Number:", "", 30, 3));
        currentForm.addCommand(VCircleController.sendSmsCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.display.setCurrent(currentForm);
    }

    /**
     * Sends to the single number typed, using the text chosen by smsContentType.
     */
    private void sendSmsToNumber(final Form form) {
        final String string = ((TextField)form.get(1)).getString();
        this.startSending(new String[] { string }, this.buildMessageText(), (byte)1);
    }

    /**
     * Sends one message to the whole array of saved mobile numbers and warns instead when no
     * contacts exist.
     */
    private void sendSmsToContacts() {
        if (this.contacts.contactMobiles == null || this.contacts.contactMobiles.length == 0) {
            this.ui.showAlert("No Contacts", "No contacts have been saved.", AlertType.WARNING, false, null, true, this);
            return;
        }
        this.startSending(this.contacts.contactMobiles, this.buildMessageText(), (byte)1);
    }

    private void sendSmsToContact(final byte b) {
        this.startSending(new String[] { this.contacts.contactMobiles[b] }, this.buildMessageText(), (byte)1);
    }

    /**
     * Type 2 builds an invitation whose code is the first five hex characters, lowercased, of
     * DigestUtil.digest over the lowercased circle name joined with a fixed suffix. Because the
     * name is lowercased first, "Runners" and "runners" give the same code. Types 1 and 3 delegate
     * to the builders below, and any other type gives an empty text.
     */
    private String buildMessageText() {
        String s = "";
        if (VCircleController.smsContentType == 2) {
            final String hex = DigestUtil.toHex(DigestUtil.digest((VCircleController.circleName.toLowerCase() + "wir2jufimo").getBytes()));
            System.out.println(hex);
            s = "I invite u 2 my V-CIRCLE Mobile Community \"" + VCircleController.circleName + "\".\n" + "Code:\"" + hex.substring(0, 5).toLowerCase() + "\"\n" + "Download V-Circle free here: \n" + "http://www.community-app.example/w.jad";
        }
        else if (VCircleController.smsContentType == 1) {
            s = this.buildStatsText();
        }
        else if (VCircleController.smsContentType == 3) {
            s = this.buildProfileText();
        }
        System.out.println(s);
        System.out.println("Length: " + s.length());
        return s;
    }

    /**
     * Uses entries 0, 1, 4 and 5 of the profile summary as current and previous weight and BMI,
     * and entries 0 to 2 of the calorie summary as today's intake, average intake and calories
     * burned, each on its own line.
     */
    private String buildStatsText() {
        final String[] stats = this.contacts.formatSummary();
        final String[] calories = this.countries.getCalorieSummary();
        final StringBuffer sb = new StringBuffer();
        sb.append("Weight: ");
        sb.append(stats[0]);
        sb.append("\n");
        sb.append("Previous: ");
        sb.append(stats[1]);
        sb.append("\n");
        sb.append("BMI: ");
        sb.append(stats[4]);
        sb.append("\n");
        sb.append("Previous: ");
        sb.append(stats[5]);
        sb.append("\n");
        sb.append("Today kCal: ");
        sb.append(calories[0]);
        sb.append("\n");
        sb.append("Avg kCal: ");
        sb.append(calories[1]);
        sb.append("\n");
        sb.append("Today kCalBurned: ");
        sb.append(calories[2]);
        sb.append("\n");
        sb.append("www.community-app.example");
        final String string = sb.toString();
        System.out.println(string);
        System.out.println("Length: " + string.length());
        return sb.toString();
    }

    /**
     * Calls refresh on the account store before reading the profile fields, then builds age,
     * gender letter, town, hair, height (summary entry 2), weight (entry 0) and BMI (entry 4) into
     * a short profile text. A hair value of 0 prints as "-".
     */
    private String buildProfileText() {
        this.account.refresh();
        final int selectedIndex = this.contacts.birthTime;
        final byte gender = this.contacts.gender;
        final String title = this.contacts.town;
        final byte mode = this.contacts.hairColour;
        final String[] credentials = this.account.getCredentials();
        String s = "";
        if (credentials != null) {
            s = credentials[0];
        }
        final Calendar instance = Calendar.getInstance();
        // birthTime holds seconds; multiplying by 1000L makes the arithmetic long, so large values
        // cannot overflow int before becoming milliseconds.
        instance.setTime(new Date(selectedIndex * 1000L));
        // Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence the +1) and 5 is
        // DAY_OF_MONTH.
        final int value = instance.get(1);
        final int value2 = instance.get(2) + 1;
        final int value3 = instance.get(5);
        instance.setTime(new Date());
        final int value4 = instance.get(1);
        final int value5 = instance.get(2) + 1;
        final int value6 = instance.get(5);
        // Example: born 15 March 1990 and today 10 March 2024 gives 34 here; the months are equal
        // and day 10 is before 15, so the age becomes 33.
        int n = value4 - value;
        // one year less while this year's birthday is still ahead
        if (value5 < value2) {
            --n;
        }
        else if (value5 == value2 && value6 < value3) {
            --n;
        }
        String s2 = "m";
        if (gender == 1) {
            s2 = "f";
        }
        final String[] b = this.contacts.formatSummary();
        final String s3 = b[0];
        final String s4 = b[2];
        final String s5 = b[4];
        String s6 = "-";
        if (mode != 0) {
            s6 = UserProfile.hairColourNames[mode];
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("V-Circles Profile: ");
        sb.append("\n");
        sb.append("Username: ");
        sb.append(s);
        sb.append("\n");
        sb.append("A/S/L: ");
        sb.append(n);
        sb.append("/");
        sb.append(s2);
        sb.append("/");
        sb.append(title);
        sb.append("\n");
        sb.append("Hair: ");
        sb.append(s6);
        sb.append("\n");
        sb.append("Height: ");
        sb.append(s4);
        sb.append("\n");
        sb.append("Weight: ");
        sb.append(s3);
        sb.append("\n");
        sb.append("BMI: ");
        sb.append(s5);
        sb.append("\n");
        sb.append("www.community-app.example");
        return sb.toString();
    }

    /**
     * Only type 1 creates a sender thread, and every caller in this class passes 1. screenId is
     * not set to 69, so Cancel on this progress screen takes the plain back path in commandAction
     * rather than cancelRequest.
     */
    private void startSending(final String[] array, final String s, final byte b) {
        final ProgressReporter progressReporter = new ProgressReporter();
        progressReporter.addCommand(AppController.cancelCommand);
        progressReporter.setCommandListener(this);
        if (b == 1) {
            this.sendThread = new Thread(new SmsSender(array, s, this, progressReporter));
        }
        this.display.setCurrent(progressReporter);
        this.sendThread.start();
    }

    /**
     * Leaves the progress screen and shows whether the SMS went out, with the previous screen as
     * the alert's next screen.
     */
    public final void showSmsResult(final boolean b) {
        final Displayable goBack = this.ui.goBack((short)(-1));
        String s = null;
        if (b) {
            s = "SMS sent.";
        }
        else {
            s = "SMS not sent.";
        }
        this.ui.showAlert("SMS Result", s, AlertType.INFO, false, goBack, true, this);
    }

    /**
     * Screen 52 routes Save to submitLogin, which reads the username from item 1 and the password
     * from item 2; the username is prefilled when stored.
     */
    public final void showLoginForm() {
        final Form currentForm = new Form("Username/Password");
        String s = "";
        final String[] credentials = this.account.getCredentials();
        if (credentials != null) {
            s = credentials[0];
        }
        currentForm.append("Please enter your V-Circles username and password below\n");
        currentForm.append(new TextField("Username:", s, 30, 0));
        currentForm.append(new TextField("Password:", "", 30, 65536));
        currentForm.addCommand(AppController.saveCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 52;
        this.display.setCurrent(currentForm);
    }

    /**
     * Empty fields give an alert. Otherwise the credentials are stored, keeping any stored circle
     * name, and the route depends on the current list's selection and the screen below it. Entry 4
     * over screen 25 only confirms, entry 3 over screen 25 uploads the profile, and every other
     * case resends the parked request with the new credentials.
     */
    private void submitLogin(final Form form) {
        final String username = ((TextField)form.get(1)).getString();
        final String password = ((TextField)form.get(2)).getString();
        if (!username.equals("") && !password.equals("")) {
            String circleName = "";
            final String[] credentials = this.account.getCredentials();
            if (credentials != null) {
                circleName = credentials[2];
            }
            this.account.storeCredentials(username, password, circleName, false);
            final byte selectedIndex = (byte)this.ui.currentList.getSelectedIndex();
            final short peekScreenId = this.ui.peekScreenId();
            if (selectedIndex == 4 && peekScreenId == 25) {
                this.ui.showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, this.ui.goBack((short)(-1)), true, this);
            }
            else if (selectedIndex == 3 && peekScreenId == 25) {
                this.uploadProfile((byte)0);
            }
            else {
                // pendingRequest and pendingRequestCode were set when sendRequest diverted here,
                // so the original request is sent again with the saved username and password.
                final String[] credentials2 = this.account.getCredentials();
                final Hashtable pendingRequest = this.contacts.pendingRequest;
                pendingRequest.put("username", credentials2[0]);
                pendingRequest.put("password", credentials2[1]);
                this.sendRequest(pendingRequest, this.contacts.pendingRequestCode);
            }
        }
        else {
            this.ui.showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true, this);
        }
    }

    /**
     * A profile upload needs a non-empty stored password; without one the login form is shown, and
     * submitLogin starts the upload when the screens match.
     */
    public final void uploadProfile() {
        final String[] credentials = this.account.getCredentials();
        if (credentials != null && !credentials[1].equals("")) {
            this.uploadProfile((byte)0);
        }
        else {
            this.showLoginForm();
        }
    }

    /**
     * Uses the DataSyncTask constructor that takes the account store and the country data;
     * screenId 69 makes Cancel on the progress screen call cancelRequest.
     */
    private void uploadProfile(final byte b) {
        final ProgressReporter progressReporter = new ProgressReporter();
        progressReporter.addCommand(AppController.cancelCommand);
        progressReporter.setCommandListener(this);
        this.requestTask = new DataSyncTask(this.ui, this, this.account, this.contacts, this.countries, progressReporter, b);
        this.ui.screenId = 69;
        this.display.setCurrent(progressReporter);
        (this.requestThread = new Thread(this.requestTask)).start();
    }

    /**
     * Fills in stored credentials when the table has no usable ones. The stored password may be
     * empty only for codes 9, 5, 10 and 14, which may proceed without one. Any other code that
     * still lacks a password is parked and the login form shown: a message (code 6) with no saved
     * password opens login, and submitLogin later resends it.
     */
    private void sendRequest(final Hashtable hashtable, final byte b) {
        String[] array = null;
        // fill in the stored credentials when the request has none of its own
        if ((!hashtable.containsKey("username") || !hashtable.containsKey("password") || (hashtable.containsKey("password") && ((String)hashtable.get("password")).equals(""))) && (array = this.account.getCredentials()) != null && (!array[1].equals("") || b == 9 || b == 5 || b == 10 || b == 14)) {
            hashtable.put("username", array[0]);
            hashtable.put("password", array[1]);
        }
        if (b != 14 && b != 10 && b != 9 && b != 5 && (!hashtable.containsKey("username") || !hashtable.containsKey("password") || (hashtable.containsKey("password") && ((String)hashtable.get("password")).equals("")))) {
            this.showLoginForm();
            this.contacts.pendingRequest = hashtable;
            this.contacts.pendingRequestCode = b;
            return;
        }
        // Every request shares one progress screen with Cancel; screenId 69 makes that Cancel stop
        // the task through cancelRequest.
        final ProgressReporter progressReporter = new ProgressReporter();
        progressReporter.addCommand(AppController.cancelCommand);
        progressReporter.setCommandListener(this);
        this.requestTask = new DataSyncTask(this.ui, this, progressReporter, this.contacts, hashtable, b);
        this.ui.screenId = 69;
        this.display.setCurrent(progressReporter);
        (this.requestThread = new Thread(this.requestTask)).start();
    }

    /**
     * With no member list it navigates back and returns whatever list is current. Otherwise each
     * entry reads as name, age and gender, with "/pic" and a framed icon when a photo exists, for
     * example "anna 28/F/pic". The buffer is emptied after each entry so the next starts clean.
     */
    private Displayable showMemberList() {
        final Command[] commands = { AppController.selectCommand, VCircleController.refreshCommand, AppController.backCommand };
        if (this.contacts.memberNames == null) {
            this.ui.goBack((short)(-1));
            return this.ui.currentList;
        }
        final String[] commandStrings = new String[this.contacts.memberNames.length];
        final String[] commandImages = new String[this.contacts.memberNames.length];
        final StringBuffer sb = new StringBuffer();
        for (short n = 0; n < commandStrings.length; ++n) {
            sb.append(this.contacts.memberNames[n]);
            sb.append(" ");
            sb.append(this.contacts.memberAges[n]);
            sb.append("/");
            String s = "M";
            if (this.contacts.memberGenders[n] == 1) {
                s = "F";
            }
            sb.append(s);
            if (this.contacts.memberHasPhoto[n]) {
                sb.append("/pic");
                commandImages[n] = "person_frame.png";
            }
            else {
                commandImages[n] = "person.png";
            }
            commandStrings[n] = sb.toString();
            sb.delete(0, sb.length());
        }
        this.ui.currentList = AppController.createList("V-Circle Members", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 138;
        this.display.setCurrent(this.ui.currentList);
        return this.ui.currentList;
    }

    /**
     * A cached photo is shown only when it belongs to this member, matched by name against
     * photoMemberName. Layout 515 combines LAYOUT_CENTER with LAYOUT_NEWLINE_AFTER. The index is
     * stored in currentShort for the Get Photo, Add to Contacts and Send Message commands. Screen
     * id 139 is shared with the message view, which is harmless because these commands ignore
     * screenId.
     */
    private Displayable showMemberDetail(final short currentShort) {
        this.ui.pushScreen(this.ui.currentList);
        final Form currentForm = new Form("Member");
        if (this.contacts.memberPhoto != null && this.contacts.photoMemberName.equals(this.contacts.memberNames[currentShort])) {
            currentForm.append(new ImageItem("", this.contacts.memberPhoto, 515, null));
        }
        final StringItem circleItem = new StringItem("V-Circle:", this.contacts.memberCircle);
        ((Item)circleItem).setLayout(0);
        currentForm.append(circleItem);
        currentForm.append(new StringItem("Member Name:", this.contacts.memberNames[currentShort]));
        currentForm.append(new StringItem("Age:", String.valueOf(this.contacts.memberAges[currentShort])));
        String s = "Male";
        if (this.contacts.memberGenders[currentShort] == 1) {
            s = "Female";
        }
        currentForm.append(new StringItem("Gender:", s));
        currentForm.append(new StringItem("Location:", this.contacts.memberLocations[currentShort]));
        currentForm.append(new StringItem("Weight:", String.valueOf(this.contacts.memberWeights[currentShort]) + "kg"));
        currentForm.append(new StringItem("Height:", String.valueOf(this.contacts.memberHeights[currentShort]) + "m"));
        String s2 = "no";
        if (this.contacts.memberHasPhoto[currentShort]) {
            s2 = "yes";
        }
        currentForm.append(new StringItem("Photo Available:", s2));
        this.contacts.currentShort = currentShort;
        currentForm.addCommand(VCircleController.sendMessageCommand);
        currentForm.addCommand(VCircleController.addContactCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.addCommand(VCircleController.getPhotoCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 139;
        this.display.setCurrent(currentForm);
        return currentForm;
    }

    /**
     * Records whose photo is being fetched before sending code 10, so that the redisplay from
     * onConnectResult can match the downloaded photo to this member.
     */
    private void requestPhoto() {
        if (!this.contacts.memberHasPhoto[this.contacts.currentShort]) {
            this.ui.showAlert("Error", "No photo exists", AlertType.ERROR, false, null, true, this);
            return;
        }
        this.contacts.photoMemberName = this.contacts.memberNames[this.contacts.currentShort];
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("memberUsername", this.contacts.memberNames[this.contacts.currentShort]);
        this.sendRequest(hashtable, (byte)10);
    }

    /**
     * Item 0 names the recipient: a fixed noticeboard label, a text field for a typed member name,
     * or a fixed name taken from the message sender on a reply, the current member, or the given
     * name. The message field is prefilled with the saved draft and holds at most 250 characters.
     */
    private void showMessageForm(final boolean isReply, final boolean chooseRecipient, final String str, final boolean toNoticeboard) {
        this.ui.pushScreen(this.ui.currentList);
        final Form currentForm = new Form("Leave Message");
        if (toNoticeboard) {
            currentForm.append(new StringItem("To:", "V-Circle Noticeboard"));
        }
        else if (chooseRecipient && !isReply) {
            currentForm.append(new TextField("Member Name:", str, 20, 0));
        }
        else {
            final short currentShort = this.contacts.currentShort;
            String recipient;
            if (isReply) {
                recipient = this.contacts.messageUsers[currentShort];
            }
            else if (str.equals("")) {
                recipient = this.contacts.memberNames[currentShort];
            }
            else {
                recipient = str;
            }
            currentForm.append(new StringItem("To:", recipient));
        }
        currentForm.append(new TextField("Message:", this.account.getDraftMessage(), 250, 0));
        if (toNoticeboard) {
            currentForm.addCommand(VCircleController.sendToAllCommand);
        }
        else {
            currentForm.addCommand(VCircleController.sendCommand);
        }
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 145;
        this.display.setCurrent(currentForm);
    }

    /**
     * The flag marks a noticeboard post (code 12), which sends no recipient. Otherwise item 0
     * supplies the recipient, typed or fixed, and code 6 is used. The text is saved as the draft
     * before sending, so a later message form starts with it.
     */
    private void sendMessage(final Form form, final boolean b) {
        String s = "";
        final Item value = form.get(0);
        if (!b) {
            if (value instanceof TextField) {
                s = ((TextField)value).getString().trim();
            }
            else {
                s = ((StringItem)value).getText();
            }
        }
        final String trim = ((TextField)form.get(1)).getString().trim();
        if (trim.equals("")) {
            this.ui.showAlert("Error", "Enter a message.", AlertType.ERROR, false, null, true, this);
            return;
        }
        this.account.setDraftMessage(trim);
        byte b2 = 12;
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (!b) {
            b2 = 6;
            hashtable.put("toUsername", s);
        }
        hashtable.put("message", trim);
        this.sendRequest(hashtable, b2);
    }

    /**
     * Files the shown member under the circle recorded when the member list was requested, with
     * blank mobile and email and id 0, so a new contact is created.
     */
    private void addMemberToContacts() {
        final short currentShort = this.contacts.currentShort;
        final String circle = this.contacts.contactCircleName;
        final String s = this.contacts.memberNames[currentShort];
        final int n = this.contacts.memberAges[currentShort];
        final byte b = this.contacts.memberGenders[currentShort];
        final String s2 = this.contacts.memberLocations[currentShort];
        this.account.storeContact(circle, s, n, b, s2, "", "", 0, false, false, false);
        this.ui.showAlert("Added", String.valueOf(s) + " added to Contact list.", AlertType.INFO, false, null, true, this);
    }

    /**
     * Entries map by position: 0 the message options, 1 an SMS of the profile, 2 an SMS of the
     * stats summary.
     */
    private void showMessagesMenu() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = { "V-Circle Messages", "SMS Profile", "SMS Summary" };
        final String[] commandImages = { "up.png" };
        this.ui.currentList = AppController.createList("V-Circle Messages", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 144;
        this.display.setCurrent(this.ui.currentList);
    }

    /**
     * The SMS entries set smsContentType before opening the SMS recipient list, because
     * buildMessageText reads it only when a recipient is chosen.
     */
    private void handleMessagesMenu(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        if (b == 0) {
            this.showMessageOptions();
        }
        else if (b == 1) {
            VCircleController.smsContentType = 3;
            this.showRecipientList(true, false);
        }
        else if (b == 2) {
            VCircleController.smsContentType = 1;
            this.showRecipientList(true, false);
        }
    }

    /**
     * The five entries map by position to a message draft and four message-list requests in
     * handleMessageOptions.
     */
    private void showMessageOptions() {
        final Command[] commands = { AppController.selectCommand, AppController.backCommand };
        final String[] commandStrings = { "Leave Messages", "Get New Messages", "Get Last 20 Received", "View Noticeboard", "Get Last 20 Sent" };
        final String[] commandImages = { "myitem.png", "down.png", "down.png", "down.png", "down.png" };
        this.ui.currentList = AppController.createList("Messages", commandStrings, commandImages, commands, false, false, this);
        this.ui.screenId = 131;
        this.display.setCurrent(this.ui.currentList);
    }

    /**
     * 0 opens the message recipient list (screen 136); 1 to 4 request message lists with codes 7,
     * 8, 15 and 13, which onConnectResult shows through showMessageList.
     */
    private void handleMessageOptions(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        switch (b) {
            case 0: {
                this.showRecipientList(true, true);
                break;
            }
            case 1: {
                this.requestMessages((byte)7);
                break;
            }
            case 2: {
                this.requestMessages((byte)8);
                break;
            }
            case 3: {
                this.requestMessages((byte)15);
                break;
            }
            case 4: {
                this.requestMessages((byte)13);
                break;
            }
        }
    }

    /**
     * The code is stored first because both paths read it later: the OK on the confirmation prompt
     * through sendPendingRequest, and showMessage to decide between "To" and "From".
     */
    private void requestMessages(final byte requestType) {
        this.contacts.pendingRequestCode = requestType;
        if (!this.promptContactVCircles()) {
            this.sendPendingRequest();
        }
    }

    /**
     * Clears the old message list before sending an empty table; sendRequest adds the credentials
     * or falls back to the login form.
     */
    private void sendPendingRequest() {
        this.contacts.messageUsers = null;
        this.sendRequest(new Hashtable(), this.contacts.pendingRequestCode);
    }

    /**
     * With stored credentials this shows a confirmation naming the username, sets screen 134 so
     * that OK calls sendPendingRequest, and returns true. Without credentials it returns false and
     * the caller sends at once, where sendRequest then asks for a login because these codes need a
     * password.
     */
    private boolean promptContactVCircles() {
        boolean b = false;
        final String[] credentials = this.account.getCredentials();
        if (credentials != null) {
            b = true;
            final String str = "Username: " + credentials[0] + ". Contact V-Circles?";
            this.ui.showAlert("Continue?", str, AlertType.INFO, true, null, true, this);
            this.ui.screenId = 134;
        }
        return b;
    }

    /**
     * When there are no messages only Back is added, so the "No Messages" placeholder cannot be
     * selected. Each entry reads as the user followed by the formatted date and time.
     */
    private Displayable showMessageList() {
        Command[] array = { AppController.backCommand };
        String[] array2 = { "No Messages" };
        if (this.contacts.messageUsers != null && this.contacts.messageUsers.length > 0) {
            array2 = new String[this.contacts.messageUsers.length];
            final StringBuffer sb = new StringBuffer();
            for (short n = 0; n < array2.length; ++n) {
                sb.append(this.contacts.messageUsers[n]);
                sb.append(" ");
                sb.append(AppController.formatDate(this.contacts.messageTimes[n], false, true));
                sb.append(" ");
                sb.append(AppController.formatTime(this.contacts.messageTimes[n], false));
                array2[n] = sb.toString();
                sb.delete(0, sb.length());
            }
            array = new Command[] { AppController.selectCommand, AppController.backCommand };
        }
        final String[] commandImages = { "myitem.png" };
        this.ui.currentList = AppController.createList("Messages", array2, commandImages, array, false, false, this);
        this.ui.screenId = 143;
        this.display.setCurrent(this.ui.currentList);
        return this.ui.currentList;
    }

    /**
     * The label depends on the last message request: code 13 lists sent messages and shows "To",
     * codes 7, 8 and 15 show "From", and anything else shows "User". The index is stored in
     * currentShort for Reply.
     */
    private void showMessage(final byte b) {
        this.ui.pushScreen(this.ui.currentList);
        final Form currentForm = new Form("Message");
        String s = "User";
        if (this.contacts.pendingRequestCode == 13) {
            s = "To";
        }
        else if (this.contacts.pendingRequestCode == 8 || this.contacts.pendingRequestCode == 7 || this.contacts.pendingRequestCode == 15) {
            s = "From";
        }
        currentForm.append(new StringItem(String.valueOf(s) + ":", this.contacts.messageUsers[b]));
        currentForm.append(new StringItem("V-Circle:", this.contacts.messageCircles[b]));
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(this.contacts.messageTimes[b] * 1000L));
        final String string = AppController.formatDate(this.contacts.messageTimes[b], true, false) + " " + AppController.formatTime(this.contacts.messageTimes[b], false);
        currentForm.append(new StringItem("Date:", string));
        currentForm.append(new StringItem("Message:", this.contacts.messageTexts[b]));
        this.contacts.currentShort = (short)b;
        currentForm.addCommand(VCircleController.replyCommand);
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 139;
        this.display.setCurrent(currentForm);
    }

    public final void showPhotoCapture() {
        Form currentForm = null;
        // supports.video.capture is the standard system property for camera capture; anything
        // other than "true", including null, gives the warning form instead.
        final String property = System.getProperty("supports.video.capture");
        if (property == null || !property.equals("true")) {
            currentForm = new Form("Warning");
            currentForm.append("Your mobile device does not support image capture. Upload your photo online at www.community-app.example");
        }
        else {
            // One capture object is created and reused on later visits.
            if (this.camera == null) {
                this.camera = new CameraCapture(this);
            }
            currentForm = this.camera.createForm();
            currentForm.addCommand(VCircleController.captureCommand);
        }
        currentForm.addCommand(AppController.backCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 128;
        this.display.setCurrent(currentForm);
    }

    /**
     * Capture runs on its own thread so the command callback returns at once; any failure is only
     * printed.
     */
    private void startCapture() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    VCircleController.getCamera(VCircleController.this).capturePhoto();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the captured image, or a text line when it is null, and offers Upload, which sends the
     * bytes held by the capture object.
     */
    public final void showPhoto(final Image image) {
        final Form currentForm = new Form("Your Photo");
        if (image != null) {
            currentForm.append(new ImageItem("", image, 515, null));
        }
        else {
            currentForm.append("Image cannot be displayed.");
        }
        currentForm.addCommand(AppController.backCommand);
        currentForm.addCommand(VCircleController.uploadCommand);
        currentForm.setCommandListener(this);
        this.ui.currentForm = currentForm;
        this.ui.screenId = 129;
        this.display.setCurrent(currentForm);
    }

    /**
     * Does nothing until a capture has produced bytes; otherwise it sends the bytes and file type
     * with code 11.
     */
    private void uploadPhoto() {
        if (this.camera.photoBytes != null) {
            final Hashtable hashtable = new Hashtable();
            hashtable.put("photo_bytes", this.camera.photoBytes);
            hashtable.put("file_type", this.camera.fileType);
            this.sendRequest(hashtable, (byte)11);
        }
    }

    /**
     * A create or join (codes 1, 2) that returned data goes straight to a profile upload with no
     * alert. Otherwise the code selects the screen: 4 and 5 the member list, 7, 8, 13 and 15 the
     * message list, 9 the circles, 10 the member detail and 14 the groups. Anything else goes
     * back, and the alert shows the result text over that screen.
     */
    public final void onConnectResult(final String str) {
        System.out.println("connect.requestType: " + this.requestTask.requestCode);
        CommandListener listener = this;
        Displayable displayable = null;
        if (this.requestTask.hasData && (this.requestTask.requestCode == 1 || this.requestTask.requestCode == 2)) {
            this.uploadProfile((byte)0);
        }
        else {
            if (this.requestTask != null && (this.requestTask.requestCode == 4 || this.requestTask.requestCode == 5)) {
                displayable = this.showMemberList();
            }
            else if (this.requestTask != null && (this.requestTask.requestCode == 8 || this.requestTask.requestCode == 7 || this.requestTask.requestCode == 13 || this.requestTask.requestCode == 15)) {
                displayable = this.showMessageList();
            }
            else if (this.requestTask != null && this.requestTask.requestCode == 9) {
                displayable = this.showCircleList();
            }
            else if (this.requestTask != null && this.requestTask.requestCode == 10) {
                displayable = this.showMemberDetail(this.contacts.currentShort);
            }
            else if (this.requestTask != null && this.requestTask.requestCode == 14) {
                displayable = this.showCircleGroupsScreen();
            }
            else {
                displayable = this.ui.goBack((short)(-1));
                // After going back, screen 146 belongs to AppController, so the alert's commands
                // are passed to it instead of this class.
                if (this.ui.screenId == 146) {
                    listener = this.ui;
                }
            }
            this.ui.showAlert("Connect Result", str, AlertType.INFO, false, displayable, true, listener);
        }
        System.gc();
    }

    /**
     * Cancels the task, interrupts its thread and drops both references before going back from the
     * progress screen.
     */
    private void cancelRequest() {
        if (this.requestTask != null) {
            this.requestTask.cancel();
        }
        if (this.requestThread != null) {
            this.requestThread.interrupt();
        }
        this.requestTask = null;
        this.requestThread = null;
        System.gc();
        this.ui.goBack((short)(-1));
    }

    /**
     * Static accessor through which the capture Runnable in startCapture reaches the camera field.
     */
    public static CameraCapture getCamera(final VCircleController vCircleController) {
        return vCircleController.camera;
    }

    static {
        // Command type 1 is SCREEN and 8 is ITEM; a lower priority value ranks higher, which
        // places Add to Contacts after the other screen commands.
        sendSmsCommand = new Command("Send SMS", 1, 1);
        joinCircleCommand = new Command("Join V-Circle", 1, 1);
        inviteCommand = new Command("Invite", 1, 1);
        sendMessageCommand = new Command("Send Message", 1, 1);
        sendCommand = new Command("Send", 1, 1);
        sendToAllCommand = new Command("Send To All", 1, 1);
        replyCommand = new Command("Reply", 1, 1);
        addContactCommand = new Command("Add to Contacts", 1, 2);
        createCommand = new Command("Create", 8, 1);
        getPhotoCommand = new Command("Get Photo", 8, 1);
        captureCommand = new Command("Capture", 8, 1);
        uploadCommand = new Command("Upload", 8, 1);
        refreshCommand = new Command("Refresh List", 8, 1);
        // The static strings start empty rather than null, so the string operations and
        // comparisons on them work before any user input.
        VCircleController.circleName = "";
        VCircleController.smsContentType = 0;
        VCircleController.selectedGroup = "";
        VCircleController.selectedCountry = "";
    }
}
