package stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' on-device barcode engine, which the real BarcodeDetector
 * loads at run time and which no machine here has. This Robolectric shadow keeps the real
 * play-services-vision classes in use and decodes each frame with ZXing instead: the frame's
 * bitmap, or else its NV21 camera image, gives a real Barcode whose typed fields come from ZXing's
 * parsed result. Only the formats given to BarcodeDetector.Builder.setBarcodeFormats are decoded.
 */
@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {
    // ZXing's formats and the Barcode constants they become; other ZXing formats are not decoded.
    static final BarcodeFormat[] ZXING = {BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};
    static final int[] FORMATS = {Barcode.AZTEC, Barcode.CODABAR, Barcode.CODE_39, Barcode.CODE_93,
            Barcode.CODE_128, Barcode.DATA_MATRIX, Barcode.EAN_8, Barcode.EAN_13, Barcode.ITF, Barcode.PDF417,
            Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E};

    @RealObject
    BarcodeDetector detector;

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        // The builder's options, kept in the detector's engine handle: 0 (ALL_FORMATS) or a mask.
        int mask = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(detector, "zzbk"), "zzbl"), "zzbm");
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < ZXING.length; i++) {
            if (mask == 0 || (mask & FORMATS[i]) != 0) formats.add(ZXING[i]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, true);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            // MultiFormatReader returns at most one result, so the array holds one barcode or
            // none. The real detector can find several barcodes in one frame.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source(frame))), hints);
            // Keyed by the raw value's hash, as the real detector keys them: the processors tell
            // barcodes apart by that id.
            Barcode barcode = barcode(result, frame.getMetadata());
            barcodes.append(barcode.rawValue.hashCode(), barcode);
        } catch (NotFoundException ignored) {
        }
        return barcodes;
    }

    static LuminanceSource source(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }
        // A camera frame: NV21, whose first width * height bytes are the luminance.
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    static Barcode barcode(Result result, Frame.Metadata metadata) {
        Barcode barcode = new Barcode();
        for (int i = 0; i < ZXING.length; i++) {
            if (ZXING[i] == result.getBarcodeFormat()) barcode.format = FORMATS[i];
        }
        barcode.rawValue = result.getText();
        // ZXing's result points are not the four corners that the real detector reports. A QR code
        // gives its finder pattern centres (three, or four with an alignment pattern), and a
        // one-dimensional code gives two points on its scan line.
        ResultPoint[] points = result.getResultPoints();
        barcode.cornerPoints = new Point[points.length];
        for (int i = 0; i < points.length; i++) barcode.cornerPoints[i] = upright(points[i], metadata);
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.displayValue = parsed.getDisplayResult();
        barcode.valueFormat = Barcode.TEXT;
        if (parsed instanceof URIParsedResult) {
            URIParsedResult uri = (URIParsedResult) parsed;
            barcode.valueFormat = Barcode.URL;
            barcode.url = new Barcode.UrlBookmark(uri.getTitle(), uri.getURI());
        } else if (parsed instanceof WifiParsedResult) {
            WifiParsedResult wifi = (WifiParsedResult) parsed;
            String type = String.valueOf(wifi.getNetworkEncryption());
            barcode.valueFormat = Barcode.WIFI;
            barcode.wifi = new Barcode.WiFi(wifi.getSsid(), wifi.getPassword(), type.equals("WEP") ? Barcode.WiFi.WEP
                    : type.startsWith("WPA") ? Barcode.WiFi.WPA : Barcode.WiFi.OPEN);
        } else if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
            barcode.valueFormat = Barcode.EMAIL;
            barcode.email = new Barcode.Email(Barcode.Email.UNKNOWN, first(email.getTos()), email.getSubject(), email.getBody());
        } else if (parsed instanceof TelParsedResult) {
            barcode.valueFormat = Barcode.PHONE;
            barcode.phone = new Barcode.Phone(Barcode.Phone.UNKNOWN, ((TelParsedResult) parsed).getNumber());
        } else if (parsed instanceof SMSParsedResult) {
            SMSParsedResult sms = (SMSParsedResult) parsed;
            barcode.valueFormat = Barcode.SMS;
            barcode.sms = new Barcode.Sms(sms.getBody(), first(sms.getNumbers()));
        } else if (parsed instanceof GeoParsedResult) {
            GeoParsedResult geo = (GeoParsedResult) parsed;
            barcode.valueFormat = Barcode.GEO;
            barcode.geoPoint = new Barcode.GeoPoint(geo.getLatitude(), geo.getLongitude());
        } else if (parsed instanceof AddressBookParsedResult) {
            AddressBookParsedResult card = (AddressBookParsedResult) parsed;
            String[] numbers = orEmpty(card.getPhoneNumbers()), mails = orEmpty(card.getEmails());
            String[] places = orEmpty(card.getAddresses());
            Barcode.Phone[] phones = new Barcode.Phone[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                phones[i] = new Barcode.Phone(type(card.getPhoneTypes(), i, "WORK", "HOME", "FAX", "CELL"), numbers[i]);
            }
            Barcode.Email[] emails = new Barcode.Email[mails.length];
            for (int i = 0; i < mails.length; i++) {
                emails[i] = new Barcode.Email(type(card.getEmailTypes(), i, "WORK", "HOME"), mails[i], null, null);
            }
            Barcode.Address[] addresses = new Barcode.Address[places.length];
            for (int i = 0; i < places.length; i++) {
                addresses[i] = new Barcode.Address(type(card.getAddressTypes(), i, "WORK", "HOME"), places[i].split("\n"));
            }
            barcode.valueFormat = Barcode.CONTACT_INFO;
            // Only the formatted name is filled in; the real detector also fills the first, middle
            // and last name fields.
            barcode.contactInfo = new Barcode.ContactInfo(new Barcode.PersonName(first(card.getNames()), null, null, null,
                    null, null, null), card.getOrg(), card.getTitle(), phones, emails, orEmpty(card.getURLs()), addresses);
        } else if (parsed instanceof CalendarParsedResult) {
            CalendarParsedResult event = (CalendarParsedResult) parsed;
            barcode.valueFormat = Barcode.CALENDAR_EVENT;
            barcode.calendarEvent = new Barcode.CalendarEvent(event.getSummary(), event.getDescription(), event.getLocation(),
                    event.getOrganizer(), null, dateTime(event.getStartTimestamp()), dateTime(event.getEndTimestamp()));
        } else if (parsed instanceof ISBNParsedResult) {
            barcode.valueFormat = Barcode.ISBN;
        } else if (parsed instanceof ProductParsedResult) {
            barcode.valueFormat = Barcode.PRODUCT;
        }
        return barcode;
    }

    // Points are turned upright by the frame's rotation (quarter turns clockwise), as the engine
    // gives them, to match the upright frame size that Detector.receiveFrame passes on.
    static Point upright(ResultPoint point, Frame.Metadata metadata) {
        int x = (int) point.getX(), y = (int) point.getY(), width = metadata.getWidth(), height = metadata.getHeight();
        switch (metadata.getRotation()) {
            case Frame.ROTATION_90: return new Point(height - y, x);
            case Frame.ROTATION_180: return new Point(width - x, height - y);
            case Frame.ROTATION_270: return new Point(y, width - x);
            default: return new Point(x, y);
        }
    }

    // The local date and time; ZXing has already turned UTC times into an instant, and gives -1
    // for a missing end.
    static Barcode.CalendarDateTime dateTime(long millis) {
        if (millis < 0) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // rawValue is left null and isUtc false, whereas the real detector keeps the date's text
        // and its UTC flag. Times here always come back in local time.
        return new Barcode.CalendarDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), false, null);
    }

    // The Barcode type constant: 1 + the index of the first name in the card's type, else 0 (UNKNOWN).
    static int type(String[] types, int index, String... names) {
        String type = types != null && index < types.length && types[index] != null ? types[index].toUpperCase() : "";
        for (int i = 0; i < names.length; i++) {
            if (type.contains(names[i])) return i + 1;
        }
        return 0;
    }

    static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    static String[] orEmpty(String[] values) {
        return values != null ? values : new String[0];
    }
}
