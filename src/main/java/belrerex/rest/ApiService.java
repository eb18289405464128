/*
 * Declares the server's REST endpoints for a Retrofit client, which turns each annotated method
 * into an asynchronous HTTP call. Every method returns void and takes a MyCallback as its last
 * argument, so results arrive through the callback rather than a return value. Most calls send the
 * session token in the X-AUTH-TOKEN header; the three token-creation calls and the version check
 * send none. Path segments come from @Path arguments, filters from @Query arguments, bodies are
 * serialised from @Body objects, and uploads go as multipart parts.
 */
package belrerex.rest;

import belrerex.forms.ChangePasswordForm;
import belrerex.forms.CreateTokenForm;
import belrerex.forms.CreateTokenResponse;
import belrerex.forms.GetApiVersionForm;
import belrerex.forms.MarkPhotoAsProfileForm;
import belrerex.pojos.Account;
import belrerex.pojos.CalendarEvent;
import belrerex.pojos.FriendEvent;
import belrerex.pojos.Pet;
import belrerex.pojos.Photo;
import belrerex.pojos.PhotoList;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.EncodedQuery;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ApiService {
    /**
     * Each login variant posts a CreateTokenForm and differs only in path; replies arrive as
     * CreateTokenResponse rather than ApiResponse.
     */
    @POST("/common/tokens")
    void authentication(@Body CreateTokenForm createTokenForm, MyCallback<CreateTokenResponse> callback);
    @POST("/common/tokens/facebook")
    void authenticationByFacebook(@Body CreateTokenForm createTokenForm, MyCallback<CreateTokenResponse> callback);
    @POST("/common/tokens/google")
    void authenticationByGoogle(@Body CreateTokenForm createTokenForm, MyCallback<CreateTokenResponse> callback);
    /**
     * The token to delete is the one sent in the header; there is no body or path id.
     */
    @DELETE("/common/tokens")
    void deleteToken(@Header("X-AUTH-TOKEN") String authToken, MyCallback<ApiResponse> callback);

    @PUT("/client/accounts/password")
    void changePassword(@Header("X-AUTH-TOKEN") String authToken, @Body ChangePasswordForm changePasswordForm, MyCallback<ApiResponse> callback);
    @GET("/client/accounts/{accountId}")
    void getAccount(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, MyCallback<ApiResponse> callback);
    @GET("/client/accounts/xmppusername/{xmppUsername}")
    void getAccountByXmppRequest(@Header("X-AUTH-TOKEN") String authToken, @Path("xmppUsername") String xmppUsername, MyCallback<ApiResponse> callback);

    /**
     * Paged list: page is a path segment and searchTerm is added as a query parameter.
     */
    @GET("/client/accounts/page/{page}")
    void getAccountList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, @Query("searchTerm") String searchTerm, MyCallback<ApiResponse> callback);
    /**
     * sizeType is a free string placed in the path; the callback receives a Photo directly, not an
     * ApiResponse.
     */
    @GET("/client/accounts/{accountId}/photos/profile/{sizeType}")
    void getAccountProfilePhoto(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, @Path("sizeType") String sizeType, MyCallback<Photo> callback);
    /**
     * No account id in the path; the serialised Account body carries what is updated.
     */
    @PUT("/client/accounts")
    void updateAccount(@Header("X-AUTH-TOKEN") String authToken, @Body Account account, MyCallback<ApiResponse> callback);

    /**
     * activityTypeList is sent as a single query value, so several types must already be joined
     * into one string.
     */
    @GET("/client/activities/page/{page}")
    void getActivityList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, @Query("activityTypeList") String activityTypeList, MyCallback<ApiResponse> callback);
    @GET("/client/activities/{activityId}")
    void getActivity(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, MyCallback<ApiResponse> callback);

    /**
     * Multipart upload with the file under the part name "picture"; the pet and account photo
     * uploads use the same shape.
     */
    @Multipart
    @POST("/client/activities/{activityId}/photos")
    void createActivityPhoto(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, @Part("picture") TypedFile picture, MyCallback<ApiResponse> callback);
    @GET("/client/activities/{activityId}/photos")
    void getActivityPhotoList(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, MyCallback<PhotoList> callback);

    /**
     * Account likes and dislikes are both POSTs to separate paths, while an activity like is
     * removed by DELETE on the same path it was created with.
     */
    @POST("/client/accounts/{accountId}/petbook/likes")
    void likeAccount(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, MyCallback<ApiResponse> callback);
    @POST("/client/activities/{activityId}/likes")
    void likeActivity(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, MyCallback<ApiResponse> callback);
    @POST("/client/accounts/{accountId}/petbook/dislikes")
    void deleteLikeAccount(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, MyCallback<ApiResponse> callback);
    @DELETE("/client/activities/{activityId}/likes")
    void deleteLikeActivity(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, MyCallback<ApiResponse> callback);

    @GET("/common/pois")
    void getPOIList(@Header("X-AUTH-TOKEN") String authToken, @EncodedQuery("poiCategoryList") String poiCategoryList, @Query("searchTerm") String searchTerm,
                    @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("distance") int distance, MyCallback<ApiResponse> callback);

    @GET("/common/breedlist/{term}")
    void getBreedList(@Header("X-AUTH-TOKEN") String authToken, @Path("term") String term, MyCallback<ApiResponse> callback);
    @GET("/common/breed/{breedId}")
    void getBreed(@Header("X-AUTH-TOKEN") String authToken, @Path("breedId") Long breedId, MyCallback<ApiResponse> callback);
    /**
     * Takes no token; the version reply is mapped straight to GetApiVersionForm.
     */
    @GET("/common/version")
    void getApiVersion(MyCallback<GetApiVersionForm> callback);

    /**
     * inc is a path segment and every filter is a string, including latitude and longitude, unlike
     * the Double coordinates of getPOIList.
     */
    @GET("/client/accounts/petbook/petno/{inc}")
    void getPetBook(@Header("X-AUTH-TOKEN") String authToken, @Path("inc") int inc, @Query("latitude") String latitude,
                    @Query("longitude") String longitude, @Query("ageFrom") String ageFrom,
                    @Query("ageTo") String ageTo, @Query("breedId") String breedId,
                    @Query("sexStr") String sexStr, @Query("distance") String distance, MyCallback<ApiResponse> callback);

    @GET("/client/pets/{petId}/photos/profile/{sizeType}")
    void getPetProfilePhoto(@Header("X-AUTH-TOKEN") String authToken, @Path("petId") Long petId, @Path("sizeType") String sizeType, MyCallback<Photo> callback);

    @POST("/client/pets")
    void createPet(@Header("X-AUTH-TOKEN") String authToken, @Body Pet pet, MyCallback<ApiResponse> callback);
    @Multipart
    @POST("/client/pets/{petId}/photos")
    void createPetPhoto(@Header("X-AUTH-TOKEN") String authToken, @Path("petId") Long petId, @Part("picture") TypedFile picture, MyCallback<ApiResponse> callback);
    /**
     * The pet id appears in the path and the whole Pet goes in the body.
     */
    @PUT("/client/pets/{petId}")
    void updatePet(@Header("X-AUTH-TOKEN") String authToken, @Path("petId") Long petId, @Body Pet pet, MyCallback<ApiResponse> callback);

    /**
     * The date range is passed as two query strings; their format is decided by the caller.
     */
    @GET("/client/calendarEvents")
    void getCalendarEventList(@Header("X-AUTH-TOKEN") String authToken, @Query("dateFrom") String dateFrom,
                              @Query("dateTo") String dateTo, MyCallback<ApiResponse> callback);

    /**
     * Creation only; calendar event edits are sent by UpdateCalendarEventRequest, not through this
     * interface.
     */
    @POST("/client/calendarEvents")
    void createCalendarEvent(@Header("X-AUTH-TOKEN") String authToken, @Body CalendarEvent calendarEvent, MyCallback<ApiResponse> callback);

    @GET("/client/calendarEvents/{eventId}")
    void getCalendarEvent(@Header("X-AUTH-TOKEN") String authToken, @Path("eventId") Long eventId, MyCallback<ApiResponse> callback);



    @GET("/client/notifications/page/{page}")
    void getNotificationList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, MyCallback<ApiResponse> callback);
    @GET("/client/notifications/notSeenCount")
    void getNotificationNotSeenCount(@Header("X-AUTH-TOKEN") String authToken, MyCallback<ApiResponse> callback);

    /**
     * Comments are paged per activity, with both the activity id and page number in the path.
     */
    @GET("/client/activities/{activityId}/comments/page/{page}")
    void getActivityCommentList(@Header("X-AUTH-TOKEN") String authToken, @Path("activityId") Long activityId, @Path("page") int page, MyCallback<ApiResponse> callback);

    /**
     * Inviting is a POST on the friend's account id, and accepting is a PUT on the same path plus
     * /accept.
     */
    @POST("/client/friends/{accountId}")
    void inviteFriend(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, MyCallback<ApiResponse> callback);
    @PUT("/client/friends/{accountId}/accept")
    void acceptFriendInvite(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, MyCallback<ApiResponse> callback);
    @GET("/client/friends/page/{page}")
    void getFriendList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, @Query("searchTerm") String searchTerm, MyCallback<ApiResponse> callback);
    /**
     * The event type filter is fixed inside the path string, so both event lists only return
     * create and update activity events, mapped to FriendEvent.
     */
    @GET("/client/events/page/{page}?eventTypeList=CREATE_ACTIVITY,UPDATE_ACTIVITY")
    void getEventList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, MyCallback<FriendEvent> callback);
    @GET("/client/events/friends/page/{page}?eventTypeList=CREATE_ACTIVITY,UPDATE_ACTIVITY")
    void getFriendEventList(@Header("X-AUTH-TOKEN") String authToken, @Path("page") int page, MyCallback<FriendEvent> callback);

    @Multipart
    @POST("/client/accounts/{accountId}/photos")
    void createAccountPhoto(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, @Part("picture") TypedFile picture, MyCallback<ApiResponse> callback);
    /**
     * The MarkPhotoAsProfileForm body picks which photo becomes the profile picture; the pet
     * variant below uses the same form.
     */
    @PUT("/client/accounts/{accountId}/photos/profile")
    void markAccountPhotoAsProfile(@Header("X-AUTH-TOKEN") String authToken, @Path("accountId") Long accountId, @Body MarkPhotoAsProfileForm markPhotoAsProfileForm, MyCallback<ApiResponse> callback);

    @PUT("/client/pets/{petId}/photos/profile")
    void markPetPhotoAsProfile(@Header("X-AUTH-TOKEN") String authToken, @Path("petId") Long petId, @Body MarkPhotoAsProfileForm markPhotoAsProfileForm, MyCallback<ApiResponse> callback);
}
