/*
 * Builds HTTP POST requests for five request types of one JSON web service on top of
 * google-api-client. A Builder fixes the transport, JSON factory, root URL and service path. build
 * hands the Builder to the client, whose factory methods each construct an inner request bound to
 * that client, pass it through initialize and return it unsent for the caller to execute. Each
 * request checks its required arguments for null in its constructor and takes optional ones
 * through fluent setters. It holds all of them in @Key fields, from which its path placeholders
 * and parameters are filled. A static check rejects unsupported library versions when the class
 * loads.
 */
package com.melnotra.api;

import com.melnotra.model.BinaryDataResponse;
import com.melnotra.model.CheckForRestoreResponse;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

/**
 * Client for the userservice (v1) API.
 */
public class UserServiceClient extends AbstractGoogleJsonClient {

  // Requires google-api-client 1.x with a minor version of at least 15.
  static {
    // Runs once at class initialization; a failed check throws IllegalArgumentException with the
    // running version in its message, so the first use of this class fails. Both parts must hold:
    // version 1.14 fails the minor test and any 2.x fails the major test, while 1.15 and later 1.x
    // versions pass.
    Preconditions.checkArgument(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.21.0 of the userservice library.", GoogleUtils.VERSION);
  }

  /**
   * The root URL of the service.
   */
  private static final String DEFAULT_ROOT_URL = "https://userservice.example/_ah/api/";

  /**
   * The service path of the service.
   */
  private static final String DEFAULT_SERVICE_PATH = "userservice/v1/";

  /**
   * @param builder builder
   */
  UserServiceClient(Builder builder) {
    // The inherited constructor takes transport, JSON factory, root URL, service path and
    // initializers from the builder.
    super(builder);
  }

  /**
   * Every factory method below passes its new request to initialize before returning it. This
   * override keeps the inherited behaviour and is the one place to add handling that reaches all
   * five request types.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest)
      throws java.io.IOException {
    // The inherited step runs the GoogleClientRequestInitializer given to the builder, if any;
    // dropping this call would silently skip it for every request.
    super.initialize(httpClientRequest);
  }

  /**
   * Creates and initializes a request for the addUserMilestone path.
   *
   * @return the request
   */
  public AddUserMilestoneRequest addUserMilestone(String emailId, String targetLang,
      String sourceLang, String osVersion, String appVersion, java.util.List<String> milestones,
      Integer usecase, Integer proficiency, Long clientTimestamp)
      throws java.io.IOException {
    // All nine arguments are required: the constructor throws NullPointerException on the first
    // null one, before initialize runs, and none of them has a default.
    AddUserMilestoneRequest result = new AddUserMilestoneRequest(emailId, targetLang, sourceLang,
        osVersion, appVersion, milestones, usecase, proficiency, clientTimestamp);
    // Initializing after construction lets the request initializer see the required fields already
    // filled.
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the check_for_restore path.
   *
   * @return the request
   */
  public CheckForRestoreRequest checkForRestore(String emailId, Long lastRestoreTime, String logId,
      String targetLang)
      throws java.io.IOException {
    // logId is required here, while sourceLang stays optional and is set afterwards through
    // setSourceLang on the returned request.
    CheckForRestoreRequest result =
        new CheckForRestoreRequest(emailId, lastRestoreTime, logId, targetLang);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the get_tables path.
   *
   * @return the request
   */
  public GetTablesRequest getTables(Long clientTime, String emailId, String logId,
      String targetLang)
      throws java.io.IOException {
    // Posts no body, yet the reply is parsed as BinaryDataResponse, the same model the binarydata
    // requests send.
    GetTablesRequest result = new GetTablesRequest(clientTime, emailId, logId, targetLang);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request that posts {@code content} to the short binarydata path.
   *
   * @return the request
   */
  public BinaryDataRequest binaryData(String emailId, String targetLang,
      BinaryDataResponse content)
      throws java.io.IOException {
    // Only emailId and targetLang are checked; content goes to the superclass unchecked as the
    // JSON body.
    BinaryDataRequest result = new BinaryDataRequest(emailId, targetLang, content);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request that posts {@code content} to the full binarydata path.
   *
   * @return the request
   */
  public BinaryDataFullRequest binaryDataFull(String logId, String emailId, String targetLang,
      String sourceLang, Long lastRestoreTime, BinaryDataResponse content)
      throws java.io.IOException {
    // Compared with binaryData, logId, sourceLang and lastRestoreTime become required path
    // segments instead of optional setters.
    BinaryDataFullRequest result = new BinaryDataFullRequest(logId, emailId, targetLang, sourceLang,
        lastRestoreTime, content);
    initialize(result);
    return result;
  }

  /**
   * Builder for {@link UserServiceClient}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off google-api-client's legacy data wrapper, so JSON bodies and
      // replies are written and read without an enclosing data object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link UserServiceClient}. */
    public UserServiceClient build() {
      // Each call returns a new client built from the builder's current settings.
      return new UserServiceClient(this);
    }

    /**
     * Each setter override narrows the inherited return type so calls can be chained on Builder;
     * the cast holds because the inherited setter returns this same builder.
     */
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    /**
     * Request URLs join root URL, service path and REST_PATH, so with the default service path a
     * get_tables request ends in userservice/v1/get_tables after the root.
     */
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }

  /**
   * Request for the addUserMilestone path; no response body is parsed.
   */
  public class AddUserMilestoneRequest extends UserServiceRequest<Void> {

    /**
     * Nine placeholders, one per required constructor argument; the optional logId matches none of
     * them and is sent as a query parameter when set, as google-api-client does for keys outside
     * the template.
     */
    private static final String REST_PATH =
        "addUserMilestone/{emailId}/{targetLang}/{sourceLang}/{osVersion}/{appVersion}/{milestones}/{usecase}/{proficiency}/{clientTimestamp}";

    protected AddUserMilestoneRequest(String emailId, String targetLang, String sourceLang,
        String osVersion, String appVersion, java.util.List<String> milestones, Integer usecase,
        Integer proficiency, Long clientTimestamp) {
      // Null content sends the POST with no body, and Void.class means the reply is not parsed
      // into a model.
      super(UserServiceClient.this, "POST", REST_PATH, null, Void.class);
      // checkNotNull returns its argument, so checking and storing happen in one step; the message
      // names the missing parameter.
      this.emailId =
          Preconditions.checkNotNull(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          Preconditions.checkNotNull(targetLang, "Required parameter targetLang must be specified.");
      this.sourceLang =
          Preconditions.checkNotNull(sourceLang, "Required parameter sourceLang must be specified.");
      this.osVersion =
          Preconditions.checkNotNull(osVersion, "Required parameter osVersion must be specified.");
      this.appVersion =
          Preconditions.checkNotNull(appVersion, "Required parameter appVersion must be specified.");
      this.milestones =
          Preconditions.checkNotNull(milestones, "Required parameter milestones must be specified.");
      this.usecase =
          Preconditions.checkNotNull(usecase, "Required parameter usecase must be specified.");
      this.proficiency =
          Preconditions.checkNotNull(proficiency, "Required parameter proficiency must be specified.");
      this.clientTimestamp =
          Preconditions.checkNotNull(clientTimestamp, "Required parameter clientTimestamp must be specified.");
    }

    /**
     * Sets the logId.
     */
    public AddUserMilestoneRequest setLogId(String logId) {
      // Left null, logId is omitted from the URL entirely.
      this.logId = logId;
      return this;
    }

    public AddUserMilestoneRequest setParameter(String name, Object value) {
      return (AddUserMilestoneRequest) super.set(name, value);
    }

    @Key
    private String logId;

    @Key
    private String emailId;

    @Key
    private String targetLang;

    @Key
    private String sourceLang;

    @Key
    private String osVersion;

    @Key
    private String appVersion;

    @Key
    private java.util.List<String> milestones;

    @Key
    private Integer usecase;

    @Key
    private Integer proficiency;

    @Key
    private Long clientTimestamp;

    // The inherited setter below forwards to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      // No recursion: setParameter calls the parent's set, not this override.
      return setParameter(name, value);
    }

  }

  /**
   * Request for the check_for_restore path.
   */
  public class CheckForRestoreRequest extends UserServiceRequest<CheckForRestoreResponse> {

    private static final String REST_PATH = "check_for_restore";

    protected CheckForRestoreRequest(String emailId, Long lastRestoreTime, String logId,
        String targetLang) {
      // The reply body is parsed into CheckForRestoreResponse.
      super(UserServiceClient.this, "POST", REST_PATH, null,
          CheckForRestoreResponse.class);
      this.emailId =
          Preconditions.checkNotNull(emailId, "Required parameter emailId must be specified.");
      this.lastRestoreTime =
          Preconditions.checkNotNull(lastRestoreTime, "Required parameter lastRestoreTime must be specified.");
      this.logId = Preconditions.checkNotNull(logId, "Required parameter logId must be specified.");
      this.targetLang =
          Preconditions.checkNotNull(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the sourceLang.
     */
    public CheckForRestoreRequest setSourceLang(String sourceLang) {
      // Optional; null leaves sourceLang off the request.
      this.sourceLang = sourceLang;
      return this;
    }

    @Key
    private String sourceLang;

    @Key
    private String emailId;

    @Key
    private Long lastRestoreTime;

    /**
     * The cast holds because the inherited set returns this request.
     */
    public CheckForRestoreRequest setParameter(String name, Object value) {
      return (CheckForRestoreRequest) super.set(name, value);
    }

    @Key
    private String logId;

    @Key
    private String targetLang;

    // The inherited setter below forwards to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

  }

  /**
   * Request for the get_tables path.
   */
  public class GetTablesRequest extends UserServiceRequest<BinaryDataResponse> {

    private static final String REST_PATH = "get_tables";

    protected GetTablesRequest(Long clientTime, String emailId, String logId,
        String targetLang) {
      super(UserServiceClient.this, "POST", REST_PATH, null, BinaryDataResponse.class);
      this.clientTime =
          Preconditions.checkNotNull(clientTime, "Required parameter clientTime must be specified.");
      this.emailId =
          Preconditions.checkNotNull(emailId, "Required parameter emailId must be specified.");
      this.logId = Preconditions.checkNotNull(logId, "Required parameter logId must be specified.");
      this.targetLang =
          Preconditions.checkNotNull(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the sourceLang.
     */
    public GetTablesRequest setSourceLang(String sourceLang) {
      this.sourceLang = sourceLang;
      return this;
    }

    @Key
    private String sourceLang;

    @Key
    private Long clientTime;

    @Key
    private String emailId;

    public GetTablesRequest setParameter(String name, Object value) {
      return (GetTablesRequest) super.set(name, value);
    }

    @Key
    private String logId;

    @Key
    private String targetLang;

    /**
     * chatId has no typed setter in this class; set it with setParameter("chatId", value), or it
     * stays null and is not sent.
     */
    @Key
    private Long chatId;

    // The inherited setter below forwards to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

  }

  /**
   * Request that posts a {@link BinaryDataResponse} to the short binarydata path.
   */
  public class BinaryDataRequest extends UserServiceRequest<BinaryDataResponse> {

    /**
     * Only emailId and targetLang fill the path; logId, sourceLang and chatId, when set, go as
     * query parameters.
     */
    private static final String REST_PATH = "binarydata/{emailId}/{targetLang}";

    protected BinaryDataRequest(String emailId, String targetLang,
        BinaryDataResponse content) {
      // content is serialized as the JSON body and the reply is parsed back into the same model
      // type.
      super(UserServiceClient.this, "POST", REST_PATH, content,
          BinaryDataResponse.class);
      this.emailId =
          Preconditions.checkNotNull(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          Preconditions.checkNotNull(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the logId.
     */
    public BinaryDataRequest setLogId(String logId) {
      this.logId = logId;
      return this;
    }

    @Key
    private String logId;

    /**
     * Sets the sourceLang.
     */
    public BinaryDataRequest setSourceLang(String sourceLang) {
      this.sourceLang = sourceLang;
      return this;
    }

    @Key
    private String sourceLang;

    @Key
    private String emailId;

    /**
     * Sets the chatId.
     */
    public BinaryDataRequest setChatId(Long chatId) {
      // Optional; null leaves chatId off the request.
      this.chatId = chatId;
      return this;
    }

    @Key
    private Long chatId;

    @Key
    private String targetLang;

    public BinaryDataRequest setParameter(String name, Object value) {
      return (BinaryDataRequest) super.set(name, value);
    }

    // The inherited setter below forwards to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }
  }

  /**
   * Request that posts a {@link BinaryDataResponse} to the full binarydata path.
   */
  public class BinaryDataFullRequest extends UserServiceRequest<BinaryDataResponse> {

    /**
     * All five placeholders come from required constructor arguments; chatId is the only optional
     * key and has no typed setter, so it is reached through setParameter.
     */
    private static final String REST_PATH =
        "binarydata/{logId}/{emailId}/{targetLang}/{sourceLang}/{lastRestoreTime}";

    protected BinaryDataFullRequest(String logId, String emailId, String targetLang,
        String sourceLang, Long lastRestoreTime, BinaryDataResponse content) {
      super(UserServiceClient.this, "POST", REST_PATH, content,
          BinaryDataResponse.class);
      // Checks run in argument order, so if both logId and sourceLang are null the exception names
      // logId.
      this.logId = Preconditions.checkNotNull(logId, "Required parameter logId must be specified.");
      this.emailId =
          Preconditions.checkNotNull(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          Preconditions.checkNotNull(targetLang, "Required parameter targetLang must be specified.");
      this.sourceLang =
          Preconditions.checkNotNull(sourceLang, "Required parameter sourceLang must be specified.");
      this.lastRestoreTime =
          Preconditions.checkNotNull(lastRestoreTime, "Required parameter lastRestoreTime must be specified.");
    }

    public BinaryDataFullRequest setParameter(String name, Object value) {
      return (BinaryDataFullRequest) super.set(name, value);
    }

    @Key
    private String logId;

    @Key
    private String sourceLang;

    @Key
    private Long lastRestoreTime;

    @Key
    private Long chatId;

    @Key
    private String emailId;

    @Key
    private String targetLang;

    // The inherited setter below forwards to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      // Forwards to setParameter, which calls the parent's set, so the override does not loop.
      return setParameter(name, value);
    }

  }

}
