/*
 * Wraps every server call of the app in one singleton. Each public method flattens its arguments
 * into name/value pairs and posts them through request() to Config.SERVER_URL plus the method
 * name. The resulting Response then goes to the matching unit class to parse. request() turns a
 * missing response or an error_response body into CXTXNetException before any parsing starts, so
 * parsers only see bodies without that error object. The singleton also holds the logged-in user:
 * userLogin, setDataForAutoLogin and getUserDetailInfo set it, loginOut clears it, and several
 * calls read its uid through currentUid() instead of taking one as an argument.
 */
package com.obvera.cxtx.network;

import com.obvera.cxtx.unit.ActivityDetail;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.unit.AppointmentType;
import com.obvera.cxtx.unit.BootLogoInfo;
import com.obvera.cxtx.unit.CarBrandInfoUpdate;
import com.obvera.cxtx.unit.CouponItem;
import com.obvera.cxtx.unit.Discount;
import com.obvera.cxtx.unit.ETCGuide;
import com.obvera.cxtx.unit.Favorite;
import com.obvera.cxtx.unit.FloorShopInfo;
import com.obvera.cxtx.unit.IndexData;
import com.obvera.cxtx.unit.LatestAppVersion;
import com.obvera.cxtx.unit.LocationShop;
import com.obvera.cxtx.unit.MallClassify;
import com.obvera.cxtx.unit.MyVipInfo;
import com.obvera.cxtx.unit.OrderDetail;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.OrderSubmitResponse;
import com.obvera.cxtx.unit.Production;
import com.obvera.cxtx.unit.ProductionBasicInfo;
import com.obvera.cxtx.unit.Promotion;
import com.obvera.cxtx.unit.QuickShopInfo;
import com.obvera.cxtx.unit.RegisterResponse;
import com.obvera.cxtx.unit.ReserveItem;
import com.obvera.cxtx.unit.ServerNotice;
import com.obvera.cxtx.unit.Shop;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.unit.StoreGuide;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.unit.TrendDetail;
import com.obvera.cxtx.unit.Trends;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.Config;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 服务器接口：每个方法向 Config.SERVER_URL + 方法名 发送一次请求，并用 unit 中对应的类解析结果。
 * 同时保存当前登录用户。
 * 
 */
public class CXTXServer {
	/**
	 * Created lazily by getInstance and never reset, so the process keeps one instance and with it
	 * one current user.
	 */
	private static CXTXServer mInstance = null;

	// 当前登录用户，未登录时为 null
	private volatile UserInfo mCurrentUser = null;

	/**
	 * Private so that getInstance is the only way to obtain the server object.
	 */
	private CXTXServer() {
	}

	/**
	 * Synchronized so two threads calling it for the first time at once cannot create two
	 * instances, each with its own current user.
	 */
	public static synchronized CXTXServer getInstance() {
		if (mInstance == null) {
			mInstance = new CXTXServer();
		}
		return mInstance;
	}

	/**
	 * 发送请求；参数为 名,值,名,值...，值为 null 的参数不发送。服务器返回错误时抛出带其消息的异常。
	 */
	private Response request(String method, Object... nameValues)
			throws IOException, CXTXNetException {
		// Arguments are taken two at a time, and integer division drops a trailing name with no
		// value; for example ("type", 1, "page", 2) gives two pairs, and a fifth argument would be
		// ignored.
		NameValuePair[] params = new NameValuePair[nameValues.length / 2];
		for (int i = 0; i < params.length; i++) {
			// Non-string values become text through String.valueOf, so int 3 is sent as "3" and
			// double 12.5 as "12.5", while null stays null rather than becoming the text "null";
			// names must be Strings or the cast throws ClassCastException.
			Object value = nameValues[i * 2 + 1];
			params[i] = new BasicNameValuePair((String) nameValues[i * 2],
					value == null ? null : String.valueOf(value));
		}
		Response res;
		try {
			// A new CXTXHttpClient is made for every call, so no client object is shared between
			// requests or threads.
			res = new CXTXHttpClient().post(Config.SERVER_URL + method, params);
		} catch (IOException e) {
			// 界面以异常消息为空表示成功，没有消息的网络异常补上失败提示
			throw e.getMessage() != null ? e : new IOException("服务器连接失败！", e);
		}
		// A null response is reported with the same message as a connection failure.
		if (res == null) {
			throw new CXTXNetException("服务器连接失败！");
		}
		// Checked before returning, so every caller's parser only receives a body without an
		// error_response; the thrown exception carries the server's msg and code.
		res.checkError();
		return res;
	}

	/**
	 * Reads the volatile field once into a local, so a loginOut on another thread between the null
	 * check and the dereference cannot cause a NullPointerException; the result is null when
	 * nobody is logged in.
	 */
	private String currentUid() {
		UserInfo user = mCurrentUser;
		return user == null ? null : user.basic_info.uid;
	}

	// ---------------------------------------------------------------- 用户

	public UserInfo getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * 用保存的用户资料自动登录（不访问网络）
	 */
	public void setDataForAutoLogin(String uid, String nick, int sex, int level,
			String photo, String activity, String phone) {
		// Builds the user purely from the saved values with no server check, and replaces whatever
		// user was current.
		UserInfo user = new UserInfo();
		user.basic_info.uid = uid;
		user.basic_info.nick = nick;
		user.basic_info.sex = sex;
		user.basic_info.level = level;
		user.basic_info.photo = photo;
		user.basic_info.mobile = phone;
		user.latest_activity.title = activity;
		mCurrentUser = user;
	}

	/**
	 * Only forgets the user locally; no request is sent to the server.
	 */
	public void loginOut() {
		mCurrentUser = null;
	}

	/**
	 * The current user is replaced only after the request and the UserInfo parse both succeed, so
	 * a failed login leaves the previous user in place; type is sent as its decimal text.
	 */
	public UserInfo userLogin(String mobile, int type, String pwd)
			throws IOException, CXTXNetException, JSONException {
		UserInfo user = new UserInfo(request("userLogin", "mobile", mobile,
				"type", type, "pwd", pwd));
		mCurrentUser = user;
		return user;
	}

	/**
	 * Registration leaves mCurrentUser untouched, so the user is not logged in by this call.
	 */
	public RegisterResponse userRegister(String mobile, String code, String pwd)
			throws IOException, CXTXNetException, JSONException {
		return new RegisterResponse(request("userRegister", "mobile", mobile,
				"code", code, "pwd", pwd));
	}

	public SucceedResponse getAuthCode(String mobile) throws IOException,
			CXTXNetException, JSONException {
		return new SucceedResponse(request("getAuthCode", "mobile", mobile));
	}

	public SucceedResponse forgotPwd(String mobile) throws IOException,
			CXTXNetException, JSONException {
		return new SucceedResponse(request("forgotPwd", "mobile", mobile));
	}

	/**
	 * Takes the uid from the current user rather than an argument; when nobody is logged in the
	 * uid value is null.
	 */
	public SucceedResponse changePwd(String oldPwd, String newPwd)
			throws IOException, CXTXNetException, JSONException {
		return new SucceedResponse(request("changePwd", "uid", currentUid(),
				"old_pwd", oldPwd, "new_pwd", newPwd));
	}

	/**
	 * Unlike changePwd, these update calls take the uid explicitly, so they can target any uid,
	 * and none of them refreshes the cached current user.
	 */
	public SucceedResponse updateMobileById(String uid, String mobile,
			String code, String pwd) throws IOException, CXTXNetException,
			JSONException {
		return new SucceedResponse(request("updateMobileById", "uid", uid,
				"mobile", mobile, "code", code, "pwd", pwd));
	}

	/**
	 * sex is sent as its decimal text; the other values go as given, with null ones handled by the
	 * rule in request.
	 */
	public SucceedResponse updateBasicInfoById(String uid, String nick, int sex,
			String email, String birthday, String hobby) throws IOException,
			CXTXNetException, JSONException {
		return new SucceedResponse(request("updateBasicInfoById", "uid", uid,
				"nick", nick, "sex", sex, "email", email, "birthday", birthday,
				"hobby", hobby));
	}

	/**
	 * transmission is an int sent as text; the other car fields, including cc and switch_time, are
	 * passed through as strings.
	 */
	public SucceedResponse updateCarInfoById(String uid, String lp_number,
			String brand_code, String brand_name, String type_name, String cc,
			int transmission, String switch_time, String color)
			throws IOException, CXTXNetException, JSONException {
		return new SucceedResponse(request("updateCarInfoById", "uid", uid,
				"lp_number", lp_number, "brand_code", brand_code, "brand_name",
				brand_name, "type_name", type_name, "cc", cc, "transmission",
				transmission, "switch_time", switch_time, "color", color));
	}

	public SucceedResponse updateWorkInfoById(String uid, String work_area,
			String family_annual_income) throws IOException, CXTXNetException,
			JSONException {
		return new SucceedResponse(request("updateWorkInfoById", "uid", uid,
				"work_area", work_area, "family_annual_income",
				family_annual_income));
	}

	public SucceedResponse updateRealInfoById(String uid, String name,
			String nationality, String nationality_name, int id_type,
			String id_number, String address) throws IOException,
			CXTXNetException, JSONException {
		return new SucceedResponse(request("updateRealInfoById", "uid", uid,
				"name", name, "nationality", nationality, "nationality_name",
				nationality_name, "id_type", id_type, "id_number", id_number,
				"address", address));
	}

	/**
	 * 获取用户详细资料；是当前用户时同时刷新当前用户
	 */
	public UserInfo getUserDetailInfo(String uid) throws IOException,
			CXTXNetException, JSONException {
		// The parse happens before the check, so a failed request or parse leaves the current user
		// unchanged.
		UserInfo user = new UserInfo(request("getUserDetailInfo", "uid", uid));
		// Only a non-null uid equal to the current user's uid replaces the cached user. With
		// nobody logged in, currentUid() is null and equals never matches, so looking up another
		// user never changes who is logged in.
		if (uid != null && uid.equals(currentUid())) {
			mCurrentUser = user;
		}
		return user;
	}

	public MyVipInfo getMyVipInfoById(String uid) throws IOException,
			CXTXNetException, JSONException {
		return new MyVipInfo(request("getMyVipInfoById", "uid", uid));
	}

	// ---------------------------------------------------------------- 应用

	public LatestAppVersion versionCheck(int type) throws IOException,
			CXTXNetException, JSONException {
		return new LatestAppVersion(request("versionCheck", "type", type));
	}

	public BootLogoInfo getBootLogo(int screenWidth, int screenHeight)
			throws IOException, CXTXNetException, JSONException {
		return new BootLogoInfo(request("getBootLogo", "screen_width",
				screenWidth, "screen_height", screenHeight));
	}

	/**
	 * Sends no parameters; request then builds an empty pair array.
	 */
	public IndexData getIndexData() throws IOException, CXTXNetException,
			JSONException {
		return new IndexData(request("getIndexData"));
	}

	/**
	 * Paged list: page and page_size are sent as given with no range check here, and
	 * Trends.structureTrendslList builds the list from the whole body.
	 */
	public List<Trends> downloadMallCarTrends(int type, int page, int pageSize)
			throws IOException, CXTXNetException, JSONException {
		return Trends.structureTrendslList(request("downloadMallCarTrends",
				"type", type, "page", page, "page_size", pageSize));
	}

	public TrendDetail getTrendDetail(int type, String trendId)
			throws IOException, CXTXNetException, JSONException {
		return new TrendDetail(request("getTrendDetail", "type", type,
				"trend_id", trendId));
	}

	// ---------------------------------------------------------------- 服务

	public List<ServerNotice> getServerNotice(int page, int pageSize)
			throws IOException, CXTXNetException, JSONException {
		return ServerNotice.constructList(request("getServerNotice", "page",
				page, "page_size", pageSize));
	}

	public List<ETCGuide> getEtcGuideList(int type) throws IOException,
			CXTXNetException, JSONException {
		return ETCGuide.constructList(request("getEtcGuideList", "type", type));
	}

	public List<AppointmentType> getAppointTypeList() throws IOException,
			CXTXNetException, JSONException {
		return AppointmentType.consturctList(request("getAppointTypeList"));
	}

	/**
	 * uid is an argument here and may be null, in which case the request rule for null values
	 * applies.
	 */
	public SucceedResponse submitAppointment(int type, String mobile,
			String autoInfo, String uid) throws IOException, CXTXNetException,
			JSONException {
		return new SucceedResponse(request("submitAppointment", "type", type,
				"mobile", mobile, "auto_info", autoInfo, "uid", uid));
	}

	public SucceedResponse submitSecondHandCarInfo(String brandCode,
			String brand, String model, String cc, int switchType,
			String switchTime, String color, String contactMethod, String uid)
			throws IOException, CXTXNetException, JSONException {
		return new SucceedResponse(request("submitSecondHandCarInfo",
				"brand_code", brandCode, "brand", brand, "model", model, "cc",
				cc, "switch_type", switchType, "switch_time", switchTime,
				"color", color, "contact_method", contactMethod, "uid", uid));
	}

	public CarBrandInfoUpdate getCarBrandAndTypeInfo(int type)
			throws IOException, CXTXNetException, JSONException {
		return new CarBrandInfoUpdate(request("getCarBrandAndTypeInfo", "type",
				type));
	}

	// ---------------------------------------------------------------- 商城

	public List<StoreGuide> downMallStoreGuide() throws IOException,
			CXTXNetException, JSONException {
		return StoreGuide.structureList(request("downMallStoreGuide"));
	}

	public List<Shop> downShopList(int floor, String keyword, int page,
			int pageSize) throws IOException, CXTXNetException, JSONException {
		return Shop.structureList(request("downShopList", "floor", floor,
				"keyword", keyword, "page", page, "page_size", pageSize));
	}

	public QuickShopInfo quickGetShopInfo(String shopId) throws IOException,
			CXTXNetException, JSONException {
		// Sends the current user's uid alongside the shop id; it is null when nobody is logged in.
		return new QuickShopInfo(request("quickGetShopInfo", "shop_id", shopId,
				"uid", currentUid()));
	}

	public List<Promotion> getShopActivityList(String shopId, int page,
			int pageSize) throws IOException, CXTXNetException, JSONException {
		return Promotion.structureList(request("getShopActivityList",
				"shop_id", shopId, "page", page, "page_size", pageSize));
	}

	public List<Discount> getDiscountList(String shopId, int type,
			String keyword, int page, int pageSize) throws IOException,
			CXTXNetException, JSONException {
		// Also sends the current uid, like quickGetShopInfo; type and keyword go as given.
		return Discount.constructList(request("getDiscountList", "shop_id",
				shopId, "type", type, "keyword", keyword, "page", page,
				"page_size", pageSize, "uid", currentUid()));
	}

	public SucceedResponse updateCouponStatus(String discountId, int count,
			String uid) throws IOException, CXTXNetException, JSONException {
		return new SucceedResponse(request("updateCouponStatus", "discount_id",
				discountId, "count", count, "uid", uid));
	}

	public List<CouponItem> downCouponList(String uid, int page, int pageSize)
			throws IOException, CXTXNetException, JSONException {
		return CouponItem.structureList(request("downCouponList", "uid", uid,
				"page", page, "page_size", pageSize));
	}

	public List<Production> getProductionList(String shopId, String type,
			String keyword, int page, int pageSize) throws IOException,
			CXTXNetException, JSONException {
		return Production.constructureList(request("getProductionList",
				"shop_id", shopId, "type", type, "keyword", keyword, "page",
				page, "page_size", pageSize));
	}

	public List<MallClassify> getProductClassifyList() throws IOException,
			CXTXNetException, JSONException {
		return MallClassify.constructList(request("getProductClassifyList"));
	}

	public ProductionBasicInfo getProductionBasicInfor(String productId)
			throws IOException, CXTXNetException, JSONException {
		// Sends the current uid together with the product id.
		return new ProductionBasicInfo(request("getProductionBasicInfor",
				"product_id", productId, "uid", currentUid()));
	}

	/**
	 * 收藏：type 1 商铺，2 商品；op 1 添加，2 取消，3 清空该类
	 */
	public SucceedResponse favorite(String id, int type, int op, String uid)
			throws IOException, CXTXNetException, JSONException {
		// An explicit uid wins and null falls back to the current user; with nobody logged in,
		// both are null.
		return new SucceedResponse(request("favorite", "id", id, "type", type,
				"op", op, "uid", uid == null ? currentUid() : uid));
	}

	public List<Favorite> GetMyFavoriteList(int favoriteType, int page,
			int pageSize, String uid) throws IOException, CXTXNetException,
			JSONException {
		// Sent as GetMyFavoriteList, with the same capital letter as the Java method, because the
		// method name is appended to the server URL verbatim.
		return Favorite.constructList(request("GetMyFavoriteList", "type",
				favoriteType, "page", page, "page_size", pageSize, "uid",
				uid == null ? currentUid() : uid));
	}

	public SucceedResponse updateIntegal(int type) throws IOException,
			CXTXNetException, JSONException {
		// Always uses the current user's uid; only type is chosen by the caller.
		return new SucceedResponse(request("updateIntegal", "type", type,
				"uid", currentUid()));
	}

	// ---------------------------------------------------------------- 购物车与订单

	/**
	 * 加入购物车（action 1 添加，2 删除一项，3 清空）
	 */
	public SucceedResponse updateShoppingCart(String productId, int action,
			String name, int typeIndex, String typeName, double price,
			int count, double totalPrice, String imgPath, String uid)
			throws IOException, CXTXNetException, JSONException {
		// Sent as updateShoppingCart, with typeIndex as an int and count under the name "number";
		// the prices are doubles sent as their String.valueOf text, so 19.9 becomes "19.9".
		return new SucceedResponse(request("updateShoppingCart", "uid", uid,
				"product_id", productId, "action", action, "name", name,
				"sub_type_index", typeIndex, "sub_type_name", typeName,
				"price", price, "number", count, "total_price", totalPrice,
				"img", imgPath));
	}

	/**
	 * 修改购物车（action 1 添加，2 删除一项，3 清空）
	 */
	public SucceedResponse updateShoppingCar(String uid, String productId,
			int action, String name, String subTypeIndex, String subTypeName,
			double price, int number, double totalPrice, String img)
			throws IOException, CXTXNetException, JSONException {
		// Sent to the separate server method updateShoppingCar; here the sub-type index is already
		// a String and goes unchanged.
		return new SucceedResponse(request("updateShoppingCar", "uid", uid,
				"product_id", productId, "action", action, "name", name,
				"sub_type_index", subTypeIndex, "sub_type_name", subTypeName,
				"price", price, "number", number, "total_price", totalPrice,
				"img", img));
	}

	public List<ShoppingCarItem> downShoppingCarList(String uid, int page,
			int pageSize) throws IOException, CXTXNetException, JSONException {
		return ShoppingCarItem.structureList(request("downShoppingCarList",
				"uid", uid, "page", page, "page_size", pageSize));
	}

	public OrderSubmitResponse submitOrder(String productId,
			String productName, String subClassId, String subClassName,
			double price, int count, double totalPrice) throws IOException,
			CXTXNetException, JSONException {
		// The uid comes from the current user, not an argument. price, count and total_price are
		// sent separately, and this method does not check that total_price equals price times
		// count.
		return new OrderSubmitResponse(request("submitOrder", "uid",
				currentUid(), "product_id", productId, "product_name",
				productName, "sub_class_id", subClassId, "sub_class_name",
				subClassName, "price", price, "count", count, "total_price",
				totalPrice));
	}

	public List<OrderItem> downOrderList(String uid, int page, int pageSize)
			throws IOException, CXTXNetException, JSONException {
		return OrderItem.structureList(request("downOrderList", "uid", uid,
				"page", page, "page_size", pageSize));
	}

	public OrderDetail getOrderDetail(String uid, String orderId)
			throws IOException, CXTXNetException, JSONException {
		return new OrderDetail(request("getOrderDetail", "uid", uid,
				"order_id", orderId));
	}

	// ---------------------------------------------------------------- 会员

	public List<ReserveItem> downReserveList(String uid, int page, int pageSize)
			throws IOException, CXTXNetException, JSONException {
		return ReserveItem.structureList(request("downReserveList", "uid", uid,
				"page", page, "page_size", pageSize));
	}

	public List<ActivityInfo> downActivityList(String uid, int page,
			int pageSize) throws IOException, CXTXNetException, JSONException {
		return ActivityInfo.structureList(request("downActivityList", "uid",
				uid, "page", page, "page_size", pageSize));
	}

	public ActivityDetail getActivityDetailById(String uid, int type, String id)
			throws IOException, CXTXNetException, JSONException {
		return new ActivityDetail(request("getActivityDetailById", "uid", uid,
				"type", type, "id", id));
	}

	// ---------------------------------------------------------------- 楼层地图

	/**
	 * 楼层商铺：地图图片 width x height 中点 (x,y) 周围 distance 像素内的商铺
	 */
	public List<FloorShopInfo> downFloorShopList(int floor, int x, int y,
			int distance, int page, int pageSize, int width, int height)
			throws IOException, CXTXNetException, JSONException {
		// All eight numbers go as decimal text; the width and height of the map image travel with
		// the point so the server receives x, y and distance together with the image size they are
		// measured in.
		return FloorShopInfo.constructList(request("downFloorShopList",
				"floor", floor, "x", x, "y", y, "distance", distance, "page",
				page, "page_size", pageSize, "width", width, "height", height));
	}

	public LocationShop getBrcodeShop(String qrcode) throws IOException,
			CXTXNetException, JSONException {
		// The scanned code text is sent as qrcode, and getBrcodeShop is used as the server path
		// exactly as written.
		return new LocationShop(request("getBrcodeShop", "qrcode", qrcode));
	}
}
