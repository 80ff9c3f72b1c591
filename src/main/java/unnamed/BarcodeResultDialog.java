/*
 * Shows a scanned barcode as a bottom-sheet dialog. newInstance parks the Barcode in
 * ScanResultStore under a random id, and onCreateView looks it up again, fills a table with one
 * labeled row per decoded field, and wires up copy, share, search or map buttons. For contact
 * cards, addresses, phones and emails are grouped by type in sorted maps, and the add*Rows helpers
 * emit them through addTableRow. Copy and share read the finished table back through
 * getSummaryText, which caches its text. onCreateDialog registers this object as show listener so
 * that onShow can install a locked bottom-sheet behavior sized to the content.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.seldario.barcode.qrcode.scanner.LockedBottomSheetBehavior;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class BarcodeResultDialog extends SheetDialogFragment implements DialogInterface.OnShowListener {
  /**
   * Only the random id and the scan time go into the arguments. The Barcode itself is handed to
   * ScanResultStore under that id, and onCreateView retrieves it with the same key.
   */
  public static BarcodeResultDialog newInstance(Barcode barcode, long time) {
    BarcodeResultDialog dialog = new BarcodeResultDialog();
    Bundle args = new Bundle();
    String barcodeId = UUID.randomUUID().toString();
    ScanResultStore.getInstance().put(barcodeId, barcode);
    args.putString("barcode_id", barcodeId);
    args.putLong("barcode_scan_time", time);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Optional callback, set through setOnDismissListener. onDismiss calls it after its own
   * handling.
   */
  public DialogInterface.OnDismissListener dismissListener;
  /**
   * Text built by the first getSummaryText call. Later calls return it unchanged, even if the
   * table's rows change.
   */
  public String cachedSummary;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Barcode barcode;
    long scanTime = 0;
    if (getArguments() != null) {
      barcode = (Barcode) ScanResultStore.getInstance().get(getArguments().getString("barcode_id"));
      scanTime = getArguments().getLong("barcode_scan_time");
    } else {
      barcode = null;
    }
    // With no arguments, or when the store returns nothing for the id, there is nothing to show.
    // The dialog dismisses itself and supplies no view.
    if (barcode == null) {
      dismissSafely();
      return null;
    }

    View root = getLayoutInflater().inflate(R.layout.dialog_barcode_result, null);
    root.findViewById(R.id.dismissButton).setOnClickListener(v -> dismissSafely());
    View installButton = root.findViewById(R.id.installButton);
    // If any of the listed packages is installed or native ads are available, the install button
    // is hidden and the ad slot is bound instead. Otherwise the install button and the message
    // view both open the partner app link.
    if (AppUtils.isPackageInstalled(getActivity(), AppUtils.downloadManagerPackages) ||
        AppUtils.hasNativeAds()) {
      installButton.setVisibility(View.GONE);
      AppUtils.bindNativeAd(getActivity(), root.findViewById(R.id.nativeAd));
    } else {
      View.OnClickListener listener =
          v -> AppUtils.openUrl(getActivity(), AppUtils.getPartnerAppUrl());
      installButton.setOnClickListener(listener);
      root.findViewById(R.id.messageView).setOnClickListener(listener);
    }

    AppCompatImageView iconView = root.findViewById(R.id.iconView);
    TextView titleView = root.findViewById(R.id.titleView);
    TableLayout contentLayout = root.findViewById(R.id.contentLayout);
    iconView.setImageResource(AppUtils.getBarcodeIconRes(barcode.format, barcode.valueFormat));
    titleView.setText(AppUtils.getBarcodeTitleRes(barcode.format, barcode.valueFormat));

    // Contacts, calendar events and driver licenses skip the generic format and type rows. Where
    // these rows are added, each is tagged true, which is the marker getSummaryText checks through
    // AppUtils.isTagTrue to leave them out of the copied and shared text.
    if (!AppUtils.containsInt(barcode.valueFormat,
        Barcode.CONTACT_INFO, Barcode.CALENDAR_EVENT, Barcode.DRIVER_LICENSE)) {
      TableRow formatRow = addTableRow(contentLayout, getString(R.string.label_format),
          AppUtils.barcodeFormatName(barcode.format), false);
      TableRow typeRow = addTableRow(contentLayout, getString(R.string.label_type),
          AppUtils.barcodeTypeName(barcode.valueFormat), false);
      if (formatRow != null) formatRow.setTag(true);
      if (typeRow != null) typeRow.setTag(true);
    }

    TextView timeView = root.findViewById(R.id.timeView);
    timeView.setText(AppUtils.formatTime(scanTime, "-"));
    if (barcode.valueFormat == Barcode.CONTACT_INFO) {
      addTableRow(contentLayout, getString(R.string.label_contact_name),
          barcode.contactInfo.name.formattedName, false);
      addTableRow(contentLayout, getString(R.string.label_contact_job_title),
          barcode.contactInfo.title, false);
      addTableRow(contentLayout, getString(R.string.label_contact_company),
          barcode.contactInfo.organization, false);

      // Sorted map keyed by address type. Any type other than HOME or WORK goes under key 0, the
      // group that the UNKNOWN pass reads.
      Map<Integer, List<CharSequence>> typedAddresses = new TreeMap<>();
      // True as soon as one HOME or WORK address exists. It then makes the untyped group use the
      // "unknown" label instead of the plain address label.
      boolean hasTypedAddresses = false;
      for (Barcode.Address address : barcode.contactInfo.addresses) {
        int type = 0;
        if (address.type == Barcode.Address.HOME ||
            address.type == Barcode.Address.WORK) {
          type = address.type;
          hasTypedAddresses = true;
        }
        List<CharSequence> addresses = typedAddresses.get(type);
        if (addresses == null) {
          addresses = new ArrayList<>();
          typedAddresses.put(type, addresses);
        }
        // Each address becomes one text block, with its lines joined by newlines.
        addresses.add(TextUtils.join("\n", address.addressLines));
      }
      // Groups come out in a fixed order: work, then home, then untyped, whatever the scan order
      // was. Each call removes its group from the map, so no group is shown twice.
      addAddressRows(contentLayout, Barcode.Address.WORK, typedAddresses,
          hasTypedAddresses);
      addAddressRows(contentLayout, Barcode.Address.HOME, typedAddresses,
          hasTypedAddresses);
      addAddressRows(contentLayout, Barcode.Address.UNKNOWN, typedAddresses,
          hasTypedAddresses);
      typedAddresses.clear();

      // Phones use the same grouping as addresses. Mobile, fax, work and home are the typed
      // groups; everything else goes under key 0.
      Map<Integer, List<CharSequence>> typedPhones = new TreeMap<>();
      boolean hasTypedPhones = false;
      for (Barcode.Phone phone : barcode.contactInfo.phones) {
        int type = 0;
        if (phone.type == Barcode.Phone.HOME || phone.type == Barcode.Phone.WORK ||
            phone.type == Barcode.Phone.FAX || phone.type == Barcode.Phone.MOBILE) {
          type = phone.type;
          hasTypedPhones = true;
        }
        List<CharSequence> phones = typedPhones.get(type);
        if (phones == null) {
          phones = new ArrayList<>();
          typedPhones.put(type, phones);
        }
        phones.add(phone.number);
      }
      // Output order is mobile, fax, work, home, then untyped numbers.
      addPhoneRows(contentLayout, Barcode.Phone.MOBILE, typedPhones, hasTypedPhones);
      addPhoneRows(contentLayout, Barcode.Phone.FAX, typedPhones, hasTypedPhones);
      addPhoneRows(contentLayout, Barcode.Phone.WORK, typedPhones, hasTypedPhones);
      addPhoneRows(contentLayout, Barcode.Phone.HOME, typedPhones, hasTypedPhones);
      addPhoneRows(contentLayout, Barcode.Phone.UNKNOWN, typedPhones, hasTypedPhones);
      typedPhones.clear();

      // Emails are grouped the same way; only work and home count as typed.
      Map<Integer, List<CharSequence>> typedEmails = new TreeMap<>();
      boolean hasTypedEmails = false;
      for (Barcode.Email email : barcode.contactInfo.emails) {
        int type = 0;
        if (email.type == Barcode.Email.WORK || email.type == Barcode.Email.HOME) {
          type = email.type;
          hasTypedEmails = true;
        }
        List<CharSequence> emails = typedEmails.get(type);
        if (emails == null) {
          emails = new ArrayList<>();
          typedEmails.put(type, emails);
        }
        // The cell text depends on which extras are present. Example: an empty address with
        // subject "Hi" and an empty body gives the to-label, ": -", a newline, the subject label
        // and ": Hi". With neither subject nor body, only the bare address is added.
        if (!TextUtils.isEmpty(email.subject) && !TextUtils.isEmpty(email.body)) {
          emails.add(TextUtils.concat(getString(R.string.label_email_to), ": ",
              AppUtils.firstNonEmpty(email.address, "-"), "\n",
              getString(R.string.label_email_subject), ": ", email.subject, "\n",
              getString(R.string.label_email_body), ": ", email.body));
        } else if (!TextUtils.isEmpty(email.subject)) {
          emails.add(TextUtils.concat(getString(R.string.label_email_to), ": ",
              AppUtils.firstNonEmpty(email.address, "-"), "\n",
              getString(R.string.label_email_subject), ": ", email.subject));
        } else if (!TextUtils.isEmpty(email.body)) {
          emails.add(TextUtils.concat(getString(R.string.label_email_to), ": ",
              AppUtils.firstNonEmpty(email.address, "-"), "\n",
              getString(R.string.label_email_body), ": ", email.body));
        } else {
          emails.add(email.address);
        }
      }
      addEmailRows(contentLayout, Barcode.Email.WORK, typedEmails, hasTypedEmails);
      addEmailRows(contentLayout, Barcode.Email.HOME, typedEmails, hasTypedEmails);
      addEmailRows(contentLayout, Barcode.Email.UNKNOWN, typedEmails, hasTypedEmails);
      typedEmails.clear();

      // One URL gets the plain homepage label. Several get the label plus ": 1", ": 2" and so on.
      // An empty array adds no row.
      if (barcode.contactInfo.urls.length == 1) {
        addTableRow(contentLayout, getString(R.string.label_contact_homepage),
            barcode.contactInfo.urls[0], true);
      } else {
        int count = 0;
        for (String url : barcode.contactInfo.urls) {
          addTableRow(contentLayout, TextUtils.concat(getString(
              R.string.label_contact_homepage), ": ", String.valueOf(++count)), url, true);
        }
      }
    } else if (barcode.valueFormat == Barcode.EMAIL) {
      addTableRow(contentLayout, getString(R.string.label_email_address),
          barcode.email.address, true);
      // A type row appears only for a positive type value. WORK and HOME get their own labels; any
      // other positive value gets the unknown label.
      if (barcode.email.type > 0) {
        addTableRow(contentLayout, getString(R.string.label_email_type), getString(
            barcode.email.type == Barcode.Email.HOME ? R.string.label_type_home :
                barcode.email.type == Barcode.Email.WORK ? R.string.label_type_work :
                    R.string.label_type_unknown), false);
      }
      // Subject and body are optional rows, so an empty one adds nothing rather than a "-"
      // placeholder.
      addTableRow(contentLayout, getString(R.string.label_email_subject),
          barcode.email.subject, true, true);
      addTableRow(contentLayout, getString(R.string.label_email_body),
          barcode.email.body, true, true);
    } else if (barcode.valueFormat == Barcode.ISBN) {
      addTableRow(contentLayout, getString(R.string.label_isbn), barcode.displayValue, false);
    } else if (barcode.valueFormat == Barcode.PHONE) {
      addTableRow(contentLayout, getString(R.string.label_phone_number),
          barcode.phone.number, true);
      // As with email, only a positive type adds a row, and positive values matching no case get
      // the unknown label.
      if (barcode.phone.type > 0) {
        addTableRow(contentLayout, getString(R.string.label_phone_type), getString(
            barcode.phone.type == Barcode.Phone.HOME ? R.string.label_type_home :
                barcode.phone.type == Barcode.Phone.WORK ? R.string.label_type_work :
                    barcode.phone.type == Barcode.Phone.FAX ? R.string.label_type_fax :
                        barcode.phone.type == Barcode.Phone.MOBILE ? R.string.label_type_mobile :
                            R.string.label_type_unknown), false);
      }
    } else if (barcode.valueFormat == Barcode.PRODUCT) {
      addTableRow(contentLayout, getString(R.string.label_product), barcode.displayValue, false);
    } else if (barcode.valueFormat == Barcode.SMS) {
      addTableRow(contentLayout, getString(R.string.label_phone_number),
          barcode.sms.phoneNumber, true);
      addTableRow(contentLayout, getString(R.string.label_message),
          barcode.sms.message, true, true);
    } else if (barcode.valueFormat == Barcode.TEXT) {
      addTableRow(contentLayout, getString(R.string.label_text), barcode.displayValue, false);
    } else if (barcode.valueFormat == Barcode.URL) {
      // The URL title is an optional row. The link row prefers url.url and falls back to
      // displayValue when url.url is empty.
      addTableRow(contentLayout, getString(R.string.label_contact_job_title),
          barcode.url.title, false, true);
      addTableRow(contentLayout, getString(R.string.label_contact_homepage), AppUtils.firstNonEmpty(
          barcode.url.url, barcode.displayValue), true);
    } else if (barcode.valueFormat == Barcode.WIFI) {
      addTableRow(contentLayout, getString(R.string.label_network_ssid),
          barcode.wifi.ssid, false);
      addTableRow(contentLayout, getString(R.string.label_network_password),
          barcode.wifi.password, false);
      // WEP and WPA map to their own labels; every other encryption type shows the free-network
      // label.
      addTableRow(contentLayout, getString(R.string.label_network_type),
          getString(barcode.wifi.encryptionType == Barcode.WiFi.WEP ?
              R.string.label_network_type_wep : barcode.wifi.encryptionType == Barcode.WiFi.WPA ?
              R.string.label_network_type_wpa : R.string.label_network_type_free), false);
    } else if (barcode.valueFormat == Barcode.GEO) {
      addTableRow(contentLayout, getString(R.string.label_geo_latitude),
          AppUtils.formatNumber(barcode.geoPoint.lat, true), false);
      addTableRow(contentLayout, getString(R.string.label_geo_longitude),
          AppUtils.formatNumber(barcode.geoPoint.lng, true), false);
    } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
      addTableRow(contentLayout, getString(R.string.label_calendar_title),
          barcode.calendarEvent.summary, false, true);
      addTableRow(contentLayout, getString(R.string.label_calendar_location),
          barcode.calendarEvent.location, false, true);
      addTableRow(contentLayout, getString(R.string.label_calendar_organizer),
          barcode.calendarEvent.organizer, false, true);
      addTableRow(contentLayout, getString(R.string.label_calendar_description),
          barcode.calendarEvent.description, true, true);
      // formatDateTime returns null for a missing date. These rows are not optional, so the row
      // still appears and its value goes through the same "-" fallback as any other empty value.
      addTableRow(contentLayout, getString(R.string.label_calendar_start_date),
          formatDateTime(barcode.calendarEvent.start), false);
      addTableRow(contentLayout, getString(R.string.label_calendar_end_date),
          formatDateTime(barcode.calendarEvent.end), false);
      addTableRow(contentLayout, getString(R.string.label_calendar_status),
          barcode.calendarEvent.status, false, true);
    } else if (barcode.valueFormat == Barcode.DRIVER_LICENSE) {
      addTableRow(contentLayout, getString(R.string.label_document_type),
          barcode.driverLicense.documentType, false);
      addTableRow(contentLayout, getString(R.string.label_license_number),
          barcode.driverLicense.licenseNumber, false);
      addTableRow(contentLayout, getString(R.string.label_issue_date),
          barcode.driverLicense.issueDate, false);
      addTableRow(contentLayout, getString(R.string.label_issue_country),
          barcode.driverLicense.issuingCountry, false);
      addTableRow(contentLayout, getString(R.string.label_expiry_date),
          barcode.driverLicense.expiryDate, false);
      addTableRow(contentLayout, getString(R.string.label_first_name),
          barcode.driverLicense.firstName, false);
      addTableRow(contentLayout, getString(R.string.label_middle_name),
          barcode.driverLicense.middleName, false);
      addTableRow(contentLayout, getString(R.string.label_last_name),
          barcode.driverLicense.lastName, false);
      addTableRow(contentLayout, getString(R.string.label_birth_date),
          barcode.driverLicense.birthDate, false);
      addTableRow(contentLayout, getString(R.string.label_gender),
          barcode.driverLicense.gender, false);
      addTableRow(contentLayout, getString(R.string.label_address_street),
          barcode.driverLicense.addressStreet, false);
      addTableRow(contentLayout, getString(R.string.label_address_city),
          barcode.driverLicense.addressCity, false);
      addTableRow(contentLayout, getString(R.string.label_address_state),
          barcode.driverLicense.addressState, false);
      addTableRow(contentLayout, getString(R.string.label_address_zip),
          barcode.driverLicense.addressZip, false);
    }

    View copyButton = root.findViewById(R.id.copyButton);
    View shareButton = root.findViewById(R.id.shareButton);
    // Copy and share both take their text from getSummaryText, so a copy followed by a share
    // reuses the cached text. The toast shown depends on the boolean that copyToClipboard returns.
    copyButton.setOnClickListener(v -> {
      if (AppUtils.copyToClipboard(getActivity(), getSummaryText(contentLayout))) {
        AlertUtils.makeToast(getActivity(), getString(R.string.hint_clipboard_success)).show();
      } else {
        AlertUtils.makeToast(getActivity(), getString(R.string.hint_clipboard_error)).show();
      }
    });
    shareButton.setOnClickListener(v -> AppUtils.shareText(getActivity(), AppUtils.getBarcodeTitleRes(
        barcode.format, barcode.valueFormat), getSummaryText(contentLayout)));

    Button primaryButton = root.findViewById(R.id.primaryButton);
    Button secondaryButton = root.findViewById(R.id.secondaryButton);
    // ISBN and product codes get a product-search button only when the search-engine check passes,
    // plus a general search button. Geo points get a single map button. Every other format hides
    // both buttons.
    if (barcode.valueFormat == Barcode.ISBN || barcode.valueFormat == Barcode.PRODUCT) {
      if (AppUtils.isGoogleSearchEngine(getActivity())) {
        primaryButton.setOnClickListener(v -> AppUtils.openUrl(getActivity(),
            AppUtils.buildProductSearchUrl(getActivity(), barcode.displayValue)));
      } else {
        primaryButton.setVisibility(View.GONE);
      }
      secondaryButton.setOnClickListener(v -> AppUtils.openUrl(getActivity(),
          AppUtils.buildSearchUrl(getActivity(), barcode.displayValue)));
    } else if (barcode.valueFormat == Barcode.GEO) {
      secondaryButton.setVisibility(View.GONE);
      primaryButton.setText(R.string.action_view_on_map);
      primaryButton.setOnClickListener(v -> AppUtils.openUrl(getActivity(),
          AppUtils.geoPointToUrl(barcode.geoPoint)));
    } else {
      secondaryButton.setVisibility(View.GONE);
      primaryButton.setVisibility(View.GONE);
    }

    return root;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // super runs first, then the external listener if one was set.
    super.onDismiss(dialog);
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // Any failure here is printed and swallowed so the dialog still shows. Examples are a missing
    // sheet view or layout params of another type.
    try {
      FrameLayout bottomSheet = ((Dialog) dialog).findViewById(R.id.design_bottom_sheet);
      BottomSheetBehavior<FrameLayout> behavior =
          new LockedBottomSheetBehavior<>(getContext(), null);
      // The peek height equals the sheet's measured height at show time, so the collapsed state
      // shows the whole content.
      behavior.setPeekHeight(bottomSheet.getMeasuredHeight());

      final CoordinatorLayout.LayoutParams layoutParams
          = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
      layoutParams.setBehavior(behavior);
      // Setting the params back on the sheet requests a new layout with the replaced behavior.
      bottomSheet.setLayoutParams(layoutParams);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void dismissSafely() {
    try {
      super.dismissSafely();
    } catch (Throwable ignored) {
    }
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    dismissListener = listener;
  }

  public final TableRow addTableRow(
      TableLayout layout, CharSequence title, CharSequence value, boolean makeLinks) {
    return addTableRow(layout, title, value, makeLinks, false);
  }

  /**
   * With optional set, an empty or null value adds no row and returns null, which is why callers
   * null-check the result. Otherwise a row is inflated and an empty value shows "-". makeLinks
   * enables Linkify for all link kinds plus a movement method, so the links respond to taps.
   */
  public final TableRow addTableRow(
      TableLayout layout, CharSequence title, CharSequence value,
      boolean makeLinks, boolean optional) {
    if (optional && TextUtils.isEmpty(value)) {
      return null;
    }
    TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.row_barcode_content,
        layout, false);
    TextView titleView = row.findViewById(R.id.title);
    TextView textView = row.findViewById(R.id.text);
    titleView.setText(title);
    textView.setText(AppUtils.firstNonEmpty(value, "-"));
    if (makeLinks) {
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      Linkify.addLinks(textView, Linkify.ALL);
    }
    // Inserting at childCount - 1 keeps the layout's last child at the end. getSummaryText skips
    // that same last child.
    layout.addView(row, layout.getChildCount() - 1);
    return row;
  }

  public final void addAddressRows(TableLayout contentLayout, int type,
                              Map<Integer, List<CharSequence>> typedAddresses, boolean hasTypedAddresses) {
    List<CharSequence> addresses = typedAddresses.remove(type);
    if (addresses != null) {
      String title = getString(
          type == Barcode.Address.WORK ? R.string.label_contact_address_work :
              type == Barcode.Address.HOME ? R.string.label_contact_address_home :
                  hasTypedAddresses ? R.string.label_contact_address_unknown :
                      R.string.label_contact_address);
      // Example: two HOME addresses give rows titled with the home label plus " 1" and " 2". A
      // single untyped address, with no typed ones present, gets the plain address label.
      if (addresses.size() == 1) {
        addTableRow(contentLayout, title, addresses.get(0), false);
      } else {
        int count = 0;
        for (CharSequence address : addresses) {
          addTableRow(contentLayout, TextUtils.concat(title, " ", String.valueOf(++count)),
              address, false);
        }
      }
    }
  }

  public final void addPhoneRows(TableLayout contentLayout, int type,
                            Map<Integer, List<CharSequence>> typedPhones, boolean hasTypedPhones) {
    List<CharSequence> phones = typedPhones.remove(type);
    if (phones != null) {
      // Untyped numbers take the unknown-phone label when any typed number exists; otherwise they
      // take the plain phone-number label. Phone rows are always linkified.
      String title = getString(
          type == Barcode.Phone.MOBILE ? R.string.label_contact_phone_mobile :
              type == Barcode.Phone.FAX ? R.string.label_contact_phone_fax :
                  type == Barcode.Phone.HOME ? R.string.label_contact_phone_home :
                      type == Barcode.Phone.WORK ? R.string.label_contact_phone_work :
                          hasTypedPhones ? R.string.label_contact_phone_unknown :
                              R.string.label_phone_number);
      if (phones.size() == 1) {
        addTableRow(contentLayout, title, phones.get(0), true);
      } else {
        int count = 0;
        for (CharSequence phone : phones) {
          addTableRow(contentLayout, TextUtils.concat(title, " ",
              String.valueOf(++count)), phone, true);
        }
      }
    }
  }

  public final void addEmailRows(TableLayout contentLayout, int type,
                            Map<Integer, List<CharSequence>> typedEmails, boolean hasTypedEmails) {
    List<CharSequence> emails = typedEmails.remove(type);
    if (emails != null) {
      // Untyped emails likewise use the unknown-email label only when some email was typed work or
      // home.
      String title = getString(
          type == Barcode.Email.WORK ? R.string.label_contact_email_work :
              type == Barcode.Email.HOME ? R.string.label_contact_email_home :
                  hasTypedEmails ? R.string.label_contact_email_unknown :
                      R.string.label_contact_email);
      if (emails.size() == 1) {
        addTableRow(contentLayout, title, emails.get(0), true);
      } else {
        int count = 0;
        for (CharSequence email : emails) {
          addTableRow(contentLayout, TextUtils.concat(title, " ",
              String.valueOf(++count)), email, true);
        }
      }
    }
  }

  /**
   * Walks every row except the last child and skips rows tagged true. Values are keyed by their
   * title text in a LinkedHashMap, so output keeps table order; a repeated title keeps its first
   * position but takes the last value. Two or more entries give one "title: value" line each, each
   * ending in a newline. Exactly one entry gives just its value, and none gives an empty string.
   */
  public final String getSummaryText(TableLayout contentLayout) {
    if (cachedSummary != null) {
      return cachedSummary;
    }

    Map<String, String> summaryValues = new LinkedHashMap<>();
    for (int i = 0; i < contentLayout.getChildCount() - 1; i++) {
      View row = contentLayout.getChildAt(i);
      if (AppUtils.isTagTrue(row)) {
        continue;
      }
      TextView titleView = row.findViewById(R.id.title);
      TextView textView = row.findViewById(R.id.text);
      // Rows lacking either the title or the text view are skipped.
      if (titleView != null && textView != null) {
        summaryValues.put(titleView.getText().toString(), textView.getText().toString());
      }
    }

    if (summaryValues.size() > 1) {
      StringBuilder builder = new StringBuilder();
      for (Map.Entry<String, String> entry : summaryValues.entrySet()) {
        builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
      }
      return cachedSummary = builder.toString();
    }

    return cachedSummary = summaryValues.size() > 0 ?
        summaryValues.values().iterator().next() : "";
  }

  public final CharSequence formatDateTime(Barcode.CalendarDateTime dateTime) {
    if (dateTime == null) {
      return null;
    }
    // isUtc selects a UTC calendar; otherwise the device's default zone is used. getInstance
    // starts at the current instant, so every field down to milliseconds is overwritten.
    Calendar calendar = dateTime.isUtc ?
        Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
    calendar.set(Calendar.YEAR, dateTime.year);
    // Calendar months are zero-based, so a barcode month of 3 (March) is set as 2.
    calendar.set(Calendar.MONTH, dateTime.month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, dateTime.day);
    calendar.set(Calendar.HOUR_OF_DAY, dateTime.hours);
    calendar.set(Calendar.MINUTE, dateTime.minutes);
    calendar.set(Calendar.SECOND, dateTime.seconds);
    calendar.set(Calendar.MILLISECOND, 0);
    return AppUtils.formatDate(calendar.getTime(), "-");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Registering this fragment as the show listener is what makes onShow run when the dialog
    // appears.
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setOnShowListener(this);
    return dialog;
  }
}
