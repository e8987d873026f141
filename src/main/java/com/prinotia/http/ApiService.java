/*
 * Declares the Retrofit HTTP endpoints the app calls for news topics, account sign-up, login and
 * passwords, verification codes, feedback, the manual, lamp devices, custom modes, device groups
 * and timers. Every method returns a raw ResponseBody call, so each caller reads and parses the
 * JSON itself, and nothing is sent until the call is executed or enqueued. Almost every endpoint
 * takes the token as the Authorization header and a platform value. The FormUrlEncoded POSTs send
 * their fields as a form body, which HJInterceptor rebuilds so it can add the language field.
 * Retrofit resolves paths that begin with "/" against the host root and the other paths against
 * the base URL's own path, so the two groups can land under different prefixes.
 */
package com.prinotia.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit leaves out a Query or Field argument that is passed as null rather than sending an
 * empty value, so callers can omit optional parameters that way. The order of the Java parameters
 * does not have to match the order of the fields: device_update, for example, takes platform
 * before id. Renaming a Java parameter is harmless, because only the names given in the
 * annotations reach the server.
 */
public interface ApiService {

    //网络新闻
    @GET("v1/topic/list")
    Call<ResponseBody> list_news(@Query("limit") int limit, @Query("difficulty") int difficulty);
    //网络新闻类型
    @GET("v1/sort/list")
    Call<ResponseBody> list_type();

    //设备列表
    @GET("/device/lamp/index")
    Call<ResponseBody> wifi_device_list(@Header("Authorization") String token, @Query("platform") String platform);
    //验证码 sms
    @FormUrlEncoded
    @POST("site/code/sms")
    Call<ResponseBody> code_sms(@Header("Authorization") String token, @Field("mobile") String mobile, @Field("type") String type, @Field("country") String country, @Field("platform") String platform);
    //验证码 email
    @FormUrlEncoded
    @POST("site/code/email")
    Call<ResponseBody> code_email(@Header("Authorization") String token, @Field("email") String email, @Field("type") String type, @Field("platform") String platform);
    //反馈
    @FormUrlEncoded
    @POST("/site/data/feedback")
    Call<ResponseBody> user_feedback(@Header("Authorization") String token, @Field("content") String content, @Field("platform") String platform);
    //使用说明列表
    @GET("/site/article/index")
    Call<ResponseBody> manual_list(@Header("Authorization") String token, @Query("platform") String platform);
    //使用说明详情
    @GET("/site/article/detail")
    Call<ResponseBody> manual_detail(@Header("Authorization") String token, @Query("id") String  id, @Query("platform") String platform);
    //注册 mobile
    @FormUrlEncoded
    @POST("user/reg/mobile")
    Call<ResponseBody> user_mobile_register(@Header("Authorization") String token, @Field("mobile") String mobile, @Field("password") String pwd, @Field("country") String country, @Field("code") String code, @Field("platform") String platform);
    //注册 email
    @FormUrlEncoded
    @POST("user/reg/email")
    Call<ResponseBody> user_email_register(@Header("Authorization") String token, @Field("email") String email, @Field("password") String pwd, @Field("code") String code, @Field("platform") String platform);
    //登录 mobile
    @FormUrlEncoded
    @POST("user/login/mobile")
    Call<ResponseBody> user_pwd_login(@Header("Authorization") String token, @Field("mobile") String mobile, @Field("password") String pwd, @Field("country") String country, @Field("platform") String platform);
    //登录 email
    @FormUrlEncoded
    @POST("user/login/email")
    Call<ResponseBody> user_email_login(@Header("Authorization") String token, @Field("email") String email, @Field("password") String pwd, @Field("platform") String platform);
    //用户登出
    @FormUrlEncoded
    @POST("user/login/logout")
    Call<ResponseBody> user_logout(@Header("Authorization") String token, @Field("platform") String platform);
    //用户信息
    @GET("user/info/basic")
    Call<ResponseBody> user_info(@Header("Authorization") String token, @Query("platform") String platform);
    //设置密码 mobile
    @FormUrlEncoded
    @POST("user/password/mobile")
    Call<ResponseBody> user_mobile_forget(@Header("Authorization") String token, @Field("mobile") String mobile, @Field("password") String pwd, @Field("country") String country, @Field("code") String code, @Field("platform") String platform);
    //设置密码 email
    @FormUrlEncoded
    @POST("user/password/email")
    Call<ResponseBody> user_email_forget(@Header("Authorization") String token, @Field("email") String email, @Field("password") String pwd, @Field("code") String code, @Field("platform") String platform);
    //修改密码
    @FormUrlEncoded
    @POST("user/password/edit")
    Call<ResponseBody> user_pwd_edit(@Header("Authorization") String token, @Field("oldpass") String oldpass, @Field("newpass") String newpass, @Field("platform") String platform);


    //wifi设备 存储
    @FormUrlEncoded
    @POST("/device/lamp/store")
    Call<ResponseBody> device_add(@Header("Authorization") String token, @Field("origin_name") String origin_name, @Field("later_name") String later_name, @Field("wifi_id") String wifi_id, @Field("type_id") String type_id, @Field("link_type") String link_type, @Field("wifi_name") String wifi_name, @Field("platform") String platform);
    //wifi设备 编辑
    @FormUrlEncoded
    @POST("/device/lamp/update")
    Call<ResponseBody> device_update(@Header("Authorization") String token, @Field("platform") String platform, @Field("id") String id, @Field("later_name") String later_name);
    //wifi设备 删除
    @FormUrlEncoded
    @POST("/device/lamp/destroy")
    Call<ResponseBody> device_delete(@Header("Authorization") String token, @Field("platform") String platform, @Field("id") String id);


    //设备-自定义-列表
    @GET("/device/diy/index")
    Call<ResponseBody> diy_list(@Header("Authorization") String token,@Query("platform") String platform);
    //设备-自定义-创建
    @FormUrlEncoded
    @POST("/device/diy/store")
    Call<ResponseBody> diy_create(@Header("Authorization") String token, @Field("diy_enable") String enable, @Field("diy_name") String name, @Field("diy_bright") String bright, @Field("diy_speed") String speed, @Field("diy_flicker_type") String flicker_type, @Field("diy_colors") String colors, @Field("platform") String platform);
    //设备-自定义-修改
    @FormUrlEncoded
    @POST("/device/diy/update")
    Call<ResponseBody> diy_update(@Header("Authorization") String token, @Field("id") String id, @Field("diy_enable") String enable, @Field("diy_name") String name, @Field("diy_bright") String bright, @Field("diy_speed") String speed, @Field("diy_flicker_type") String flicker_type, @Field("diy_colors") String colors, @Field("platform") String platform);
    //设备-自定义-删除
    @FormUrlEncoded
    @POST("/device/diy/destroy")
    Call<ResponseBody> diy_rm(@Header("Authorization") String token, @Field("id") String id, @Field("platform") String platform);


    //设备-分组-列表
    @GET("/device/group/index")
    Call<ResponseBody> group_list(@Header("Authorization") String token,@Query("platform") String platform);
    //设备-分组-创建
    @FormUrlEncoded
    @POST("/device/group/store")
    Call<ResponseBody> group_create(@Header("Authorization") String token, @Field("group_enable") String enable, @Field("group_name") String name, @Field("group_link_type") String type, @Field("group_device_type") String device_type, @Field("group_member") String group_member, @Field("platform") String platform);
    //设备-分组-修改
    @FormUrlEncoded
    @POST("/device/group/update")
    Call<ResponseBody> group_update(@Header("Authorization") String token, @Field("id") String id, @Field("group_enable") String enable, @Field("group_name") String name, @Field("group_link_type") String type, @Field("group_device_type") String device_type, @Field("group_member") String group_member, @Field("platform") String platform);
    //设备-分组-删除
    @FormUrlEncoded
    @POST("/device/group/destroy")
    Call<ResponseBody> group_rm(@Header("Authorization") String token, @Field("id") String id, @Field("platform") String platform);

    //定时-区分单个设备和群组 //存储
    @FormUrlEncoded
    @POST("/device/cron/store")
    Call<ResponseBody> timer_update_group(@Header("Authorization") String token, @Field("group_id") String id, @Field("wifi_id") String wifi_id, @Field("crontab") String crontab, @Field("platform") String platform);
    /**
     * Posts to the same cron store path as timer_update_group but sends no group_id field, so the
     * request carries only wifi_id, crontab and platform. The caller decides whether a timer
     * belongs to one device or to a group by choosing which of the two methods to call.
     */
    @FormUrlEncoded
    @POST("/device/cron/store")
    Call<ResponseBody> timer_update_single(@Header("Authorization") String token, @Field("wifi_id") String wifi_id, @Field("crontab") String crontab, @Field("platform") String platform);

    //定时-区分单个设备和群组 //查询
    @GET("/device/cron/index")
    Call<ResponseBody> timer_list_group(@Header("Authorization") String token, @Query("group_id") String id, @Query("platform") String platform);
    /**
     * Reads the same cron index path as timer_list_group, but filters by the wifi_id query instead
     * of group_id, so only one of the two keys appears in the URL.
     */
    @GET("/device/cron/index")
    Call<ResponseBody> timer_list_single(@Header("Authorization") String token, @Query("wifi_id") String wifi_id, @Query("platform") String platform);

}
