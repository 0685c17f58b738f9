package com.melnotra.api;

import com.melnotra.model.BinaryDataResponse;
import com.melnotra.model.CheckForRestoreResponse;
import com.google.a.a.d.r;
import com.google.a.a.d.w;
import com.google.a.a.e.c_2;
import com.google.a.a.g.ac;
import com.google.a.a.g.p;
import com.google.a.a.g.s;

/**
 * Client for the userservice (v1) API.
 */
public class UserServiceClient extends com.google.a.a.c.e.a.a_2 {

  // Requires google-api-client 1.x with a minor version of at least 15.
  static {
    // Runs once when the class is loaded, so the version condition is evaluated before any client
    // or request can be created.
    ac.b(
        com.google.a.a.c.a_2.a == 1 && com.google.a.a.c.a_2.b >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.21.0 of the userservice library.", com.google.a.a.c.a_2.d);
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
    super(builder);
  }

  /**
   * Every factory method below passes its new request to a before returning it. This override
   * keeps the inherited behaviour and is the one place to add handling that reaches all five
   * request types.
   */
  @Override
  protected void a(com.google.a.a.c.e.b<?> httpClientRequest) {
    super.a(httpClientRequest);
  }

  /**
   * Creates and initializes a request for the addUserMilestone path.
   *
   * @return the request
   */
  public AddUserMilestoneRequest addUserMilestone(String emailId, String targetLang,
      String sourceLang, String osVersion, String appVersion, java.util.List<String> milestones,
      Integer usecase, Integer proficiency, Long clientTimestamp) {
    // Required arguments go to the constructor. Optional ones, such as logId, stay null until set
    // through the returned request's setters.
    AddUserMilestoneRequest result = new AddUserMilestoneRequest(emailId, targetLang, sourceLang,
        osVersion, appVersion, milestones, usecase, proficiency, clientTimestamp);
    a(result);
    return result;
  }

  /**
   * Creates and initializes a request for the check_for_restore path.
   *
   * @return the request
   */
  public CheckForRestoreRequest checkForRestore(String emailId, Long lastRestoreTime, String logId,
      String targetLang) {
    CheckForRestoreRequest result =
        new CheckForRestoreRequest(emailId, lastRestoreTime, logId, targetLang);
    a(result);
    return result;
  }

  /**
   * Creates and initializes a request for the get_tables path.
   *
   * @return the request
   */
  public GetTablesRequest getTables(Long clientTime, String emailId, String logId,
      String targetLang) {
    GetTablesRequest result = new GetTablesRequest(clientTime, emailId, logId, targetLang);
    a(result);
    return result;
  }

  /**
   * Creates and initializes a request that posts {@code content} to the short binarydata path.
   *
   * @return the request
   */
  public BinaryDataRequest binaryData(String emailId, String targetLang,
      BinaryDataResponse content) {
    BinaryDataRequest result = new BinaryDataRequest(emailId, targetLang, content);
    a(result);
    return result;
  }

  /**
   * Creates and initializes a request that posts {@code content} to the full binarydata path.
   *
   * @return the request
   */
  public BinaryDataFullRequest binaryDataFull(String logId, String emailId, String targetLang,
      String sourceLang, Long lastRestoreTime, BinaryDataResponse content) {
    BinaryDataFullRequest result = new BinaryDataFullRequest(logId, emailId, targetLang, sourceLang,
        lastRestoreTime, content);
    a(result);
    return result;
  }

  /**
   * Builder for {@link UserServiceClient}.
   */
  public static final class Builder extends com.google.a.a.c.e.a.a_2.a_3 {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(w transport, c_2 jsonFactory,
        r httpRequestInitializer) {
      // Both defaults end in a slash, so root URL, service path and a request's REST path join
      // without an extra separator, e.g. .../_ah/api/ + userservice/v1/ + get_tables.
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
      return new UserServiceClient(this);
    }

    public Builder setApplicationName(String applicationName) {
      return (Builder) super.f(applicationName);
    }

    public Builder setServicePath(String servicePath) {
      return (Builder) super.e(servicePath);
    }

    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.d(rootUrl);
    }

    public Builder setGoogleClientRequestInitializer(
        com.google.a.a.c.e.c googleClientRequestInitializer) {
      return (Builder) super.b(googleClientRequestInitializer);
    }

    // The library's builder methods below forward to the typed methods above.

    @Override
    public com.google.a.a.c.e.a.a_2.a_3 b(
        com.google.a.a.c.e.c googleClientRequestInitializer) {
      return setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public com.google.a.a.c.e.a.a_2 b() {
      return build();
    }

    /**
     * c, g, h and i come from the more general builder type and return that type. They route to
     * the same typed setters as b, d, e and f, so a call through either family ends in the same
     * method.
     */
    @Override
    public com.google.a.a.c.e.a_2.a_3 c(com.google.a.a.c.e.c googleClientRequestInitializer) {
      return setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public com.google.a.a.c.e.a.a_2.a_3 d(String rootUrl) {
      return setRootUrl(rootUrl);
    }

    @Override
    public com.google.a.a.c.e.a.a_2.a_3 e(String servicePath) {
      return setServicePath(servicePath);
    }

    @Override
    public com.google.a.a.c.e.a.a_2.a_3 f(String applicationName) {
      return setApplicationName(applicationName);
    }

    @Override
    public com.google.a.a.c.e.a_2.a_3 g(String rootUrl) {
      return setRootUrl(rootUrl);
    }

    @Override
    public com.google.a.a.c.e.a_2.a_3 h(String servicePath) {
      return setServicePath(servicePath);
    }

    @Override
    public com.google.a.a.c.e.a_2.a_3 i(String applicationName) {
      return setApplicationName(applicationName);
    }
  }

  /**
   * Request for the addUserMilestone path; no response body is parsed.
   */
  public class AddUserMilestoneRequest extends UserServiceRequest<Void> {

    /**
     * Nine placeholders, one per constructor argument, each named after a field below; keep the
     * names in step when renaming. logId has no placeholder, so it never becomes a path segment.
     */
    private static final String REST_PATH =
        "addUserMilestone/{emailId}/{targetLang}/{sourceLang}/{osVersion}/{appVersion}/{milestones}/{usecase}/{proficiency}/{clientTimestamp}";

    protected AddUserMilestoneRequest(String emailId, String targetLang, String sourceLang,
        String osVersion, String appVersion, java.util.List<String> milestones, Integer usecase,
        Integer proficiency, Long clientTimestamp) {
      // Null content means nothing is sent as a body.
      super(UserServiceClient.this, "POST", REST_PATH, null, Void.class);
      this.emailId = ac.a(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          ac.a(targetLang, "Required parameter targetLang must be specified.");
      this.sourceLang =
          ac.a(sourceLang, "Required parameter sourceLang must be specified.");
      this.osVersion = ac.a(osVersion, "Required parameter osVersion must be specified.");
      this.appVersion =
          ac.a(appVersion, "Required parameter appVersion must be specified.");
      this.milestones =
          ac.a(milestones, "Required parameter milestones must be specified.");
      this.usecase = ac.a(usecase, "Required parameter usecase must be specified.");
      this.proficiency =
          ac.a(proficiency, "Required parameter proficiency must be specified.");
      this.clientTimestamp =
          ac.a(clientTimestamp, "Required parameter clientTimestamp must be specified.");
    }

    /**
     * Sets the logId.
     */
    public AddUserMilestoneRequest setLogId(String logId) {
      // Optional here: logId is not in REST_PATH and is not set by the constructor, so it stays
      // null unless this is called.
      this.logId = logId;
      return this;
    }

    public AddUserMilestoneRequest setParameter(String name, Object value) {
      return (AddUserMilestoneRequest) super.set(name, value);
    }

    @s
    private String logId;

    @s
    private String emailId;

    @s
    private String targetLang;

    @s
    private String sourceLang;

    @s
    private String osVersion;

    @s
    private String appVersion;

    @s
    private java.util.List<String> milestones;

    @s
    private Integer usecase;

    @s
    private Integer proficiency;

    @s
    private Long clientTimestamp;

    // The inherited setters below forward to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.a.b c(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.b d(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public p e(String name, Object value) {
      return setParameter(name, value);
    }

  }

  /**
   * Request for the check_for_restore path.
   */
  public class CheckForRestoreRequest extends UserServiceRequest<CheckForRestoreResponse> {

    /**
     * No placeholders: neither the four required values nor sourceLang is part of the path, unlike
     * the binarydata paths.
     */
    private static final String REST_PATH = "check_for_restore";

    protected CheckForRestoreRequest(String emailId, Long lastRestoreTime, String logId,
        String targetLang) {
      // Sends no body; the result is parsed as a CheckForRestoreResponse.
      super(UserServiceClient.this, "POST", REST_PATH, null,
          CheckForRestoreResponse.class);
      this.emailId = ac.a(emailId, "Required parameter emailId must be specified.");
      this.lastRestoreTime =
          ac.a(lastRestoreTime, "Required parameter lastRestoreTime must be specified.");
      this.logId = ac.a(logId, "Required parameter logId must be specified.");
      this.targetLang =
          ac.a(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the sourceLang.
     */
    public CheckForRestoreRequest setSourceLang(String sourceLang) {
      // sourceLang is optional here but required by the full binarydata request.
      this.sourceLang = sourceLang;
      return this;
    }

    @s
    private String sourceLang;

    @s
    private String emailId;

    @s
    private Long lastRestoreTime;

    public CheckForRestoreRequest setParameter(String name, Object value) {
      return (CheckForRestoreRequest) super.set(name, value);
    }

    @s
    private String logId;

    @s
    private String targetLang;

    // The inherited setters below forward to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.a.b c(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.b d(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public p e(String name, Object value) {
      return setParameter(name, value);
    }

  }

  /**
   * Request for the get_tables path.
   */
  public class GetTablesRequest extends UserServiceRequest<BinaryDataResponse> {

    /**
     * Like check_for_restore, a bare path with no placeholders.
     */
    private static final String REST_PATH = "get_tables";

    protected GetTablesRequest(Long clientTime, String emailId, String logId,
        String targetLang) {
      // Sends no body but is read back as the same BinaryDataResponse model that the binarydata
      // requests post.
      super(UserServiceClient.this, "POST", REST_PATH, null, BinaryDataResponse.class);
      this.clientTime =
          ac.a(clientTime, "Required parameter clientTime must be specified.");
      this.emailId = ac.a(emailId, "Required parameter emailId must be specified.");
      this.logId = ac.a(logId, "Required parameter logId must be specified.");
      this.targetLang =
          ac.a(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the sourceLang.
     */
    public GetTablesRequest setSourceLang(String sourceLang) {
      this.sourceLang = sourceLang;
      return this;
    }

    @s
    private String sourceLang;

    @s
    private Long clientTime;

    @s
    private String emailId;

    public GetTablesRequest setParameter(String name, Object value) {
      return (GetTablesRequest) super.set(name, value);
    }

    @s
    private String logId;

    @s
    private String targetLang;

    @s
    private Long chatId;

    // The inherited setters below forward to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.a.b c(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.b d(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public p e(String name, Object value) {
      return setParameter(name, value);
    }

  }

  /**
   * Request that posts a {@link BinaryDataResponse} to the short binarydata path.
   */
  public class BinaryDataRequest extends UserServiceRequest<BinaryDataResponse> {

    /**
     * Two placeholders, filled from emailId and targetLang; e.g. u1 and fr give binarydata/u1/fr.
     * logId, sourceLang and chatId are optional and never part of this path.
     */
    private static final String REST_PATH = "binarydata/{emailId}/{targetLang}";

    protected BinaryDataRequest(String emailId, String targetLang,
        BinaryDataResponse content) {
      // content is the request body, and the reply is parsed as the same model type.
      super(UserServiceClient.this, "POST", REST_PATH, content,
          BinaryDataResponse.class);
      this.emailId = ac.a(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          ac.a(targetLang, "Required parameter targetLang must be specified.");
    }

    /**
     * Sets the logId.
     */
    public BinaryDataRequest setLogId(String logId) {
      this.logId = logId;
      return this;
    }

    @s
    private String logId;

    /**
     * Sets the sourceLang.
     */
    public BinaryDataRequest setSourceLang(String sourceLang) {
      this.sourceLang = sourceLang;
      return this;
    }

    @s
    private String sourceLang;

    @s
    private String emailId;

    /**
     * Sets the chatId.
     */
    public BinaryDataRequest setChatId(Long chatId) {
      this.chatId = chatId;
      return this;
    }

    @s
    private Long chatId;

    @s
    private String targetLang;

    public BinaryDataRequest setParameter(String name, Object value) {
      return (BinaryDataRequest) super.set(name, value);
    }

    // The inherited setters below forward to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.a.b c(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.b d(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public p e(String name, Object value) {
      return setParameter(name, value);
    }
  }

  /**
   * Request that posts a {@link BinaryDataResponse} to the full binarydata path.
   */
  public class BinaryDataFullRequest extends UserServiceRequest<BinaryDataResponse> {

    /**
     * Shares the binarydata prefix with the short request but has five segments, all taken from
     * constructor arguments; e.g. logId L, emailId u1, targetLang fr, sourceLang en and
     * lastRestoreTime 1000 give binarydata/L/u1/fr/en/1000.
     */
    private static final String REST_PATH =
        "binarydata/{logId}/{emailId}/{targetLang}/{sourceLang}/{lastRestoreTime}";

    protected BinaryDataFullRequest(String logId, String emailId, String targetLang,
        String sourceLang, Long lastRestoreTime, BinaryDataResponse content) {
      super(UserServiceClient.this, "POST", REST_PATH, content,
          BinaryDataResponse.class);
      // Unlike the short request, logId and sourceLang are required here rather than optional.
      this.logId = ac.a(logId, "Required parameter logId must be specified.");
      this.emailId = ac.a(emailId, "Required parameter emailId must be specified.");
      this.targetLang =
          ac.a(targetLang, "Required parameter targetLang must be specified.");
      this.sourceLang =
          ac.a(sourceLang, "Required parameter sourceLang must be specified.");
      this.lastRestoreTime =
          ac.a(lastRestoreTime, "Required parameter lastRestoreTime must be specified.");
    }

    public BinaryDataFullRequest setParameter(String name, Object value) {
      return (BinaryDataFullRequest) super.set(name, value);
    }

    @s
    private String logId;

    @s
    private String sourceLang;

    @s
    private Long lastRestoreTime;

    @s
    private Long chatId;

    @s
    private String emailId;

    @s
    private String targetLang;

    // The inherited setters below forward to setParameter.

    @Override
    public UserServiceRequest set(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.a.b c(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public com.google.a.a.c.e.b d(String name, Object value) {
      return setParameter(name, value);
    }

    @Override
    public p e(String name, Object value) {
      return setParameter(name, value);
    }

  }

}
