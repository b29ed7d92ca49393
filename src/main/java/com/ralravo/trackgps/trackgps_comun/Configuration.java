/*
 * Holds one snapshot of the app's settings as public mutable fields: capture timing and
 * thresholds, an automatic start window with seven day flags, and SOS contact texts. The
 * no-argument constructor fills every field from the static DEFAULT_ values, while the Parcel
 * constructor fills them from a Parcel written by writeToParcel. Writer and reader must handle the
 * fields in the same fixed order, because a Parcel is read by position. The SOS getters split the
 * phone and mail strings into recipient arrays, and equals compares every field while hashCode
 * hashes only a subset of them.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Clse bean que contendrá la configuración usada por la app en un punto dado.
 */
public class Configuration implements Parcelable {

    // ------------------------------------------------------------------------------------
    //
    // CONSTANTES

    private final static String REGEX_SEPARADOR_DESTINATARIOS = "(\\s|,|;)+";     // expresión regular para extraer los distintos destinatarios a partit de una lista

    // ------------------------------------------------------------------------------------
    //
    // CONSTANTES QUE DECLARAN "POSIBLES VALORES"

    public static int MODO_CAPTURA_ESTANDAR = 0;
    /**
     * The two capture-mode values that modoCaptura is compared against; the constructor starts it
     * at 0 through DEFAULT_MODOCAPTURA.
     */
    public static int MODO_CAPTURA_CAMBIORUMBO = 1;

    /**
     * The two values for tipoInicioCaptura; the default is the value 0.
     */
    public static int TIPO_INICIOCAPTURA_MANUAL = 0;
    public static int TIPO_INICIOCAPTURA_AUTOMATICO = 1;

    // ------------------------------------------------------------------------------------
    //
    // CONSTANTES QUE DECLARAN VALORES DEFECTO

    public static String DEFAULT_URLTXT = "http://www.empresa.example/servicios/url_trackgps_info_android_update.txt";
    public static String DEFAULT_URLCENTRAL = "";
    public static String DEFAULT_URLENVIO = "";
    public static String DEFAULT_USERID = "TRACKIT";
    /**
     * Static fields are initialized in the order they appear, so MODO_CAPTURA_ESTANDAR already
     * holds 0 here and this default is 0.
     */
    public static int DEFAULT_MODOCAPTURA = MODO_CAPTURA_ESTANDAR;
    public static int DEFAULT_PERIODOLECTURAPOSICIONES = 60;
    public static int DEFAULT_PERIODOENVIOPOSICIONES = 120;
    /**
     * Float.parseFloat("25") gives 25.0f; the next line gives 2.0f the same way.
     */
    public static float DEFAULT_UMBRALGRADOSRUMBO = Float.parseFloat("25");
    public static float DEFAULT_UMBRALVELOCIDADRUMBO  = Float.parseFloat("2");
    public static int DEFAULT_MINIMOSATELITES = 3;
    public static int DEFAULT_MINIMOPRECISION = 100;
    public static int DEFAULT_TIPOINICIOCAPTURA = TIPO_INICIOCAPTURA_MANUAL;
    /**
     * Start and end of the automatic window are kept as four-character strings, "0800" and "2000",
     * and equals compares them as text.
     */
    public static String DEFAULT_HORAAUTOINICIO = "0800";
    public static String DEFAULT_HORAAUTOFIN    = "2000";
    /**
     * By default the first five day flags are enabled and the last two are disabled.
     */
    public static boolean DEFAULT_LUNESHABILITADO = true;
    public static boolean DEFAULT_MARTESHABILITADO = true;
    public static boolean DEFAULT_MIERCOLESHABILITADO = true;
    public static boolean DEFAULT_JUEVESHABILITADO = true;
    public static boolean DEFAULT_VIERNESHABILITADO = true;
    public static boolean DEFAULT_SABADOHABILITADO = false;
    public static boolean DEFAULT_DOMINGOHABILITADO = false;
    public static String DEFAULT_SOS_TELEFONOS_SMS = "";
    public static String DEFAULT_SOS_TELEFONO_LLAMADA = "";
    public static String DEFAULT_SOS_TEXTO_SMS = "";
    public static String DEFAULT_SOS_MAILS = "";
    public static String DEFAULT_SOS_ASUNTO_MAIL = "";
    public static String DEFAULT_SOS_CUERPO_MAIL = "";

    // ------------------------------------------------------------------------------------
    //
    // CONSTANTES QUE DECLARAN OTROS POSIBLES VALORES GLOBALES

    public static final boolean MOCK_LOCATION_PROVIDER_ENABLED = false; // Activación/desactivación del uso de un proveedor de "Mock Locations" programado temporalmente.
    /**
     * 3 * 60 * 1000 = 180000 ms; the product fits in an int before it is widened to long.
     */
    public static final long TIMEOUT_MENSAJE_LOCALIZADO_MS = 3 * 60 * 1000; // periodo máximo ms durante el cuál podrán enviarse SMS "localizando".
    /**
     * 30 * 1000 = 30000 ms.
     */
    public static final long MAX_PERIODO_VALIDEZ_MENSAJE_LOCALIZADO_MS = 30 * 1000; // Periodo máximo tras el cuál el mensaje con la localización deja de ser válido.
    /**
     * 30 * 60 * 1000 = 1800000 ms, which fits easily in an int.
     */
    public static final int MAX_AUDIO_RECORDING_TIME_MS = 30 * 60 * 1000; // Tiempo máximo que permitiremos grabar audio durante el tracking.


    // ------------------------------------------------------------------------------------
    //
    // CAMPOS

    public String urlTxt;
    public String urlCentral;
    public String urlEnvio;
    public String userId;
    public int modoCaptura;
    public int periodoLecturaPosiciones;
    public int periodoEnvioPosiciones;
    public float umbralGradosRumbo;
    public float umbralVelocidadRumbo;
    public int minimoSatelites;
    public int minimoPrecision;

    public int tipoInicioCaptura;
    public String horaAutoInicio;
    public String horaAutoFin;

    public boolean lunesHabilitado;
    public boolean martesHabilitado;
    public boolean miercolesHabilitado;
    public boolean juevesHabilitado;
    public boolean viernesHabilitado;
    public boolean sabadoHabilitado;
    public boolean domingoHabilitado;

    /**
     * SOS_telefonosSMS and SOS_mails can each hold several recipients in one string, separated by
     * runs of whitespace, commas or semicolons; the getters below split them.
     */
    public String SOS_telefonosSMS;
    public String SOS_telefonoLlamada;
    public String SOS_textoSMS;
    public String SOS_mails;
    public String SOS_asuntoMail;
    public String SOS_cuerpoMail;


    // ------------------------------------------------------------------------------------
    //
    // METODOS PUBLICOS

    /**
     * Crea una nueva instancia con todos los valores por defecto
     */
    public Configuration(){
        // Each field is copied from its DEFAULT_ static. Those statics are not final, so the
        // instance gets whatever values they hold when this constructor runs.
        urlTxt =DEFAULT_URLTXT;
        urlCentral =DEFAULT_URLCENTRAL;
        urlEnvio =DEFAULT_URLENVIO;
        userId =DEFAULT_USERID;
        modoCaptura =DEFAULT_MODOCAPTURA;
        periodoLecturaPosiciones =DEFAULT_PERIODOLECTURAPOSICIONES;
        periodoEnvioPosiciones =DEFAULT_PERIODOENVIOPOSICIONES;
        umbralGradosRumbo =DEFAULT_UMBRALGRADOSRUMBO;
        umbralVelocidadRumbo =DEFAULT_UMBRALVELOCIDADRUMBO;
        minimoSatelites =DEFAULT_MINIMOSATELITES;
        minimoPrecision =DEFAULT_MINIMOPRECISION;

        tipoInicioCaptura =DEFAULT_TIPOINICIOCAPTURA;
        horaAutoInicio =DEFAULT_HORAAUTOINICIO;
        horaAutoFin =DEFAULT_HORAAUTOFIN;
        lunesHabilitado =DEFAULT_LUNESHABILITADO;
        martesHabilitado =DEFAULT_MARTESHABILITADO;
        miercolesHabilitado =DEFAULT_MIERCOLESHABILITADO;
        juevesHabilitado =DEFAULT_JUEVESHABILITADO;
        viernesHabilitado =DEFAULT_VIERNESHABILITADO;
        sabadoHabilitado =DEFAULT_SABADOHABILITADO;
        domingoHabilitado =DEFAULT_DOMINGOHABILITADO;

        SOS_telefonosSMS = DEFAULT_SOS_TELEFONOS_SMS;
        SOS_telefonoLlamada = DEFAULT_SOS_TELEFONO_LLAMADA;
        SOS_textoSMS = DEFAULT_SOS_TEXTO_SMS;
        SOS_mails = DEFAULT_SOS_MAILS;
        SOS_asuntoMail = DEFAULT_SOS_ASUNTO_MAIL;
        SOS_cuerpoMail = DEFAULT_SOS_CUERPO_MAIL;
    }

    // ------------------------------------------------
    // // Métodos Parcelable:
    // ------------------------------------------------

    @Override
    public int describeContents() {
        // Returns 0 because nothing written to the parcel needs special handling such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
       // When the parcel is null nothing is written and only the final log line runs.
       if (parcel != null) {
           Log.d("TGPS", "parcel != null");
           // The write order from here on must match readFromParcel exactly, since the reader
           // takes values back purely by position.
           parcel.writeString(urlTxt);
           parcel.writeString(urlCentral);
           parcel.writeString(urlEnvio);
           parcel.writeString(userId);
           parcel.writeInt(modoCaptura);
           parcel.writeInt(periodoLecturaPosiciones);
           parcel.writeInt(periodoEnvioPosiciones);
           parcel.writeFloat(umbralGradosRumbo);
           parcel.writeFloat(umbralVelocidadRumbo);
           parcel.writeInt(minimoSatelites);
           parcel.writeInt(minimoPrecision);

           parcel.writeInt(tipoInicioCaptura);
           parcel.writeString(horaAutoInicio);
           parcel.writeString(horaAutoFin);

           Log.d("TGPS", "before writeBooleanArray");
           // The seven day flags travel as one boolean array. Android's Parcel writes the length
           // first, and the reader must supply an array of that same length.
           boolean[] arrBool = new boolean[]{lunesHabilitado,martesHabilitado,miercolesHabilitado,juevesHabilitado,viernesHabilitado,sabadoHabilitado,domingoHabilitado};
           parcel.writeBooleanArray(arrBool);

           parcel.writeString(SOS_telefonosSMS);
           parcel.writeString(SOS_telefonoLlamada);
           parcel.writeString(SOS_textoSMS);
           parcel.writeString(SOS_mails);
           parcel.writeString(SOS_asuntoMail);
           parcel.writeString(SOS_cuerpoMail);
       }
        Log.d("TGPS", "writeToParcel END");
    }

    /**
     * Parcelable needs this static CREATOR so the framework can rebuild instances and arrays from
     * a Parcel. A null parcel yields null instead of an object.
     */
    public final static Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            Log.d("TGPS", "createFromParcel");
            if (in==null) return null;
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            // The new array holds only null entries; the framework fills it.
            return new Configuration[size];
        }
    };

    /**
     * Unlike the no-argument constructor, no defaults are applied here; every field comes from the
     * parcel.
     */
    public Configuration(Parcel parcel){
        readFromParcel(parcel);
    }

    /**
     * Public, so it can also refill an existing instance. It reads in the order writeToParcel
     * writes: four strings, three ints, two floats, three ints, two strings, the day flags, then
     * six SOS strings.
     */
    public void readFromParcel(Parcel parcel){
        Log.d("TGPS", "readFromParcel");
        urlTxt =parcel.readString();
        urlCentral =parcel.readString();
        urlEnvio =parcel.readString();
        userId =parcel.readString();
        modoCaptura =parcel.readInt();
        periodoLecturaPosiciones =parcel.readInt();
        periodoEnvioPosiciones =parcel.readInt();
        umbralGradosRumbo =parcel.readFloat();
        umbralVelocidadRumbo =parcel.readFloat();
        minimoSatelites =parcel.readInt();
        minimoPrecision =parcel.readInt();

        tipoInicioCaptura =parcel.readInt();
        horaAutoInicio =parcel.readString();
        horaAutoFin =parcel.readString();

        // The length 7 matches the array written in writeToParcel. Indexes 0 to 6 map back to the
        // day fields in the order they were packed.
        boolean[] arrBool = new boolean[7];
        parcel.readBooleanArray(arrBool);
        lunesHabilitado = arrBool[0];
        martesHabilitado = arrBool[1];
        miercolesHabilitado = arrBool[2];
        juevesHabilitado = arrBool[3];
        viernesHabilitado = arrBool[4];
        sabadoHabilitado = arrBool[5];
        domingoHabilitado = arrBool[6];

        SOS_telefonosSMS = parcel.readString();
        SOS_telefonoLlamada = parcel.readString();
        SOS_textoSMS = parcel.readString();
        SOS_mails = parcel.readString();
        SOS_asuntoMail = parcel.readString();
        SOS_cuerpoMail = parcel.readString();

    }

    // ---------------------------------------------------------------------------------
    // // Gestión de emails y SMS destino para SOS:
    // ---------------------------------------------------------------------------------

    /**
     * Devuelve array con cada uno de los telefonos de destino de SMS para SOS.
     */
    public String[] getDestinatariosSMSSOS(){
        // Null or empty input gives an empty array, so callers never get null. Otherwise
        // TextUtils.split keeps the empty pieces produced by leading or trailing separators. For
        // example, " 611,,622; " splits into "", "611", "622", "" and is filtered down to "611",
        // "622".
        String[] arrayDestinos;
        if ((SOS_telefonosSMS!=null) && (!SOS_telefonosSMS.isEmpty())) {
            arrayDestinos = excludeEmptyOnes(TextUtils.split(SOS_telefonosSMS, REGEX_SEPARADOR_DESTINATARIOS));
        } else {
            // Devolvemos array vacío:
            arrayDestinos = new String[0];
        }
        return arrayDestinos;
    }


    /**
     * Devuelve array con cada uno de los emails de destino para SOS mail.
     */
    public String[] getDestinatariosMailSOS(){
        // Same rules as the phone list, applied to SOS_mails: "a@x;b@y, " becomes "a@x", "b@y".
        String[] arrayDestinos;
        if ((SOS_mails!=null) && (!SOS_mails.isEmpty())) {
            arrayDestinos = excludeEmptyOnes(TextUtils.split(SOS_mails, REGEX_SEPARADOR_DESTINATARIOS));
        } else {
            // Devolvemos array vacío:
            arrayDestinos = new String[0];
        }
        return arrayDestinos;
    }

    // Elimina valores vacíos en el array de destinatarios:
    private String[] excludeEmptyOnes(String[] destinationArray){
        // Shared by the phone and mail lists. Input order is kept and repeated entries are not
        // removed.
        List<String> destinatariosFiltrados = new ArrayList<String>();
        // TextUtils.isEmpty treats both null and "" as empty, so either kind of entry is dropped.
        for (String destinatario : destinationArray) {
            // add if not empty
            if (!TextUtils.isEmpty(destinatario)) {
                destinatariosFiltrados.add(destinatario);
            }
        }
        // The array is sized to the filtered count, so no trailing null slots are left.
        return destinatariosFiltrados.toArray(new String[destinatariosFiltrados.size()]);
    }


    // --------------------------------------------------------------------------------
    // redefinimos el método equals:
    // --------------------------------------------------------------------------------
    @Override
    public boolean equals(Object otro) {
        // 1 - Comprobación de existencia:
        if ( !(otro instanceof Configuration)) return false;
        // 2- Comprobamos si tenemos la misma referencia (mismo objeto)
        if (otro == this) return true;
        // 3- Comprobamos si cada campo coincide:
        Configuration otroConfiguration = (Configuration)otro;

        // TextUtils.equals does not fail on null: two null strings count as equal, and null
        // against a non-null string counts as different.
        if (!TextUtils.equals(this.urlTxt, otroConfiguration.urlTxt)) return false;
        if (!TextUtils.equals(this.urlCentral, otroConfiguration.urlCentral)) return false;
        if (!TextUtils.equals(this.urlEnvio, otroConfiguration.urlEnvio)) return false;
        if (!TextUtils.equals(this.userId, otroConfiguration.userId)) return false;
        if (this.modoCaptura != otroConfiguration.modoCaptura) return false;
        if (this.periodoLecturaPosiciones != otroConfiguration.periodoLecturaPosiciones) return false;
        if (this.periodoEnvioPosiciones != otroConfiguration.periodoEnvioPosiciones) return false;
        // The float thresholds are compared as primitive values, with no tolerance.
        if (this.umbralGradosRumbo != otroConfiguration.umbralGradosRumbo) return false;
        if (this.umbralVelocidadRumbo != otroConfiguration.umbralVelocidadRumbo) return false;
        if (this.minimoSatelites != otroConfiguration.minimoSatelites) return false;
        if (this.minimoPrecision != otroConfiguration.minimoPrecision) return false;
        if (this.tipoInicioCaptura != otroConfiguration.tipoInicioCaptura) return false;
        if (!TextUtils.equals(this.horaAutoInicio, otroConfiguration.horaAutoInicio)) return false;
        if (!TextUtils.equals(this.horaAutoFin, otroConfiguration.horaAutoFin)) return false;

        // The day flags are compared one by one rather than as an array.
        if (this.lunesHabilitado != otroConfiguration.lunesHabilitado) return false;
        if (this.martesHabilitado != otroConfiguration.martesHabilitado) return false;
        if (this.miercolesHabilitado != otroConfiguration.miercolesHabilitado) return false;
        if (this.juevesHabilitado != otroConfiguration.juevesHabilitado) return false;
        if (this.viernesHabilitado != otroConfiguration.viernesHabilitado) return false;
        if (this.sabadoHabilitado != otroConfiguration.sabadoHabilitado) return false;
        if (this.domingoHabilitado != otroConfiguration.domingoHabilitado) return false;

        if (!TextUtils.equals(this.SOS_telefonosSMS, otroConfiguration.SOS_telefonosSMS)) return false;
        if (!TextUtils.equals(this.SOS_telefonoLlamada, otroConfiguration.SOS_telefonoLlamada)) return false;
        if (!TextUtils.equals(this.SOS_textoSMS, otroConfiguration.SOS_textoSMS)) return false;
        if (!TextUtils.equals(this.SOS_mails, otroConfiguration.SOS_mails)) return false;
        if (!TextUtils.equals(this.SOS_asuntoMail, otroConfiguration.SOS_asuntoMail)) return false;
        if (!TextUtils.equals(this.SOS_cuerpoMail, otroConfiguration.SOS_cuerpoMail)) return false;

        return true;   // si hemos llegado aquí, todos los campos eran iguales.
    }

    // Con campos que compara equals, para que dos configuraciones iguales den el mismo hash:
    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, so equal configurations always get
        // equal hashes. Configurations that differ only in fields left out here get the same hash.
        // Objects.hash boxes the ints and accepts null strings.
        return Objects.hash(urlEnvio, userId, tipoInicioCaptura, periodoLecturaPosiciones, periodoEnvioPosiciones);
    }

}
