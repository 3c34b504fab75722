/*
 * Turns a JSON page description into a FormEntity holding an ordered list of typed StyleForm
 * blocks, and can be registered with Gson as a deserializer. deserialize passes the root object to
 * parseFormEntity, which reads the page's ID, Name and Caption. It then walks the Items array,
 * picks a parseStyleFormN method from each item's integer ID through NdDataConst.FormStyle, and
 * finally writes the item's shared ID, Name and GroupIndex with readCommonData. Most of the style
 * parsers first call readCommonListData, which creates the Rows list, and then append one entity
 * per element of the item's Rows array. Field reads go through the readX helpers, which turn
 * absent, JSON null or unconvertible values into "", 0, false or null instead of throwing.
 */
package com.lorvotor.trial.style.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorvotor.trial.netprotocol.BaseNdData;
import com.lorvotor.trial.netprotocol.NdDataConst;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Holds no fields, so one instance can be reused across calls. parseFormEntity and the readX
 * helpers are public and can be called on an already parsed JsonObject without going through Gson.
 */
public class StyleFormDeserializer implements JsonDeserializer<FormEntity> {

    /**
     * Gson hands over the parsed element. getAsJsonObject throws IllegalStateException when the
     * root is not a JSON object, such as an array or a primitive, and that exception is not caught
     * here.
     */
    @Override
    public FormEntity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        return parseFormEntity(jsonObject);
    }

    /**
     * Builds the page model. The three header strings become "" when missing, and each Items
     * element becomes one StyleForm in the same order. Items is only assigned when the JSON has an
     * Items array. If the key is absent, JSON null or not an array, the field keeps whatever
     * FormEntity sets by default. An empty array gives an empty list.
     */
    public FormEntity parseFormEntity(JsonObject obj)
    {
        // A null argument gives a null result rather than an empty entity. deserialize never
        // reaches this branch, because getAsJsonObject either returns an object or throws.
        if(obj==null)
        {
            return null;
        }

        FormEntity formEntity = new FormEntity();
        formEntity.ID = readString(obj,"ID");
        formEntity.Name = readString(obj,"Name");
        formEntity.Caption = readString(obj,"Caption");

        JsonArray jsonArray = readArray(obj,"Items");
        if(jsonArray!=null)
        {
            // A fresh list is made for each call, and entries are appended in array order, so
            // Items[i] corresponds to the i-th JSON element.
            formEntity.Items = new ArrayList<StyleForm>();
            StyleForm styleForm;
            JsonObject subObj;
            int formID;

            for(JsonElement jsonElement:jsonArray)
            {
                // Each element must itself be a JSON object. A number, string or null element
                // makes getAsJsonObject throw, and the exception escapes parseFormEntity because
                // this call is not wrapped the way the readX helpers are.
                subObj = jsonElement.getAsJsonObject();
                // The item's ID selects its style. readInt returns 0 for a missing, null or
                // non-numeric ID, so such an item is dispatched as whatever toFormStyle maps 0 to.
                // {"ID":"3"} and {"ID":3} both give 3, since Gson parses a numeric string.
                formID = readInt(subObj,"ID");
                // Each case hands the same subObj to its own parser, which fills only the
                // style-specific fields. The shared ID, Name and GroupIndex are written afterwards
                // by readCommonData for every non-null result.
                switch(NdDataConst.FormStyle.toFormStyle(formID))
                {
                    //热门商品-按钮样式
                    case HOT_BUTTON:
                    {
                        styleForm = parseStyleForm1(subObj);
                    }break;
                    //推荐商品-分页样式
                    case RECOMMEND_VIEWPAGE:
                    {
                        styleForm = parseStyleForm2(subObj);
                    }break;
                    //推荐商品-瀑布流
                    case WATERFALL_FLOW:
                    {
                        styleForm = parseStyleForm3(subObj);
                    }break;
                    //进入试用Banner
                    case BANNER:
                    {
                        styleForm = parseStyleForm4(subObj);
                    }break;
                    //提示
                    case HINT:
                    {
                        styleForm = parseStyleForm5(subObj);
                    }break;
                    //标题
                    case TITLE:
                    {
                        styleForm = parseStyleForm6(subObj);
                    }break;
                    //订单状态
                    case ORDER_BAR:
                    {
                        styleForm = parseStyleForm7(subObj);
                    }break;
                    //结果展示(中奖；未中奖；放弃)
                    case PROCESS_RESULT:
                    {
                        styleForm = parseStyleForm8(subObj);
                    }break;
                    //试用流程详情(晒单，体验报告，商品链接)
                    case PROCESS_LIST:
                    {
                        styleForm = parseStyleForm9(subObj);
                    }break;
                    //消息列表
                    case MSG_LIST:
                    {
                        styleForm = parseStyleForm10(subObj);
                    }break;
                    // Notice blocks are parsed into StyleForm11, whose rows carry Tag, Content,
                    // Herf, Title and Time strings.
                    case NOTICE:
                    {
                        styleForm = parseStyleForm11(subObj);
                    }break;
                    //新人专区
                    case NEW_PEOPLE:
                    {
                        styleForm = parseStyleForm12(subObj);
                    }break;
                    //高佣金
                    case HIGH_COMMISSION:
                    {
                        styleForm = parseStyleForm13(subObj);
                    }break;
                    //耐Ta
                    case GOOD_COUPONS:
                    {
                        styleForm = parseStyleForm14(subObj);
                    }break;
                    //耐Ta-订单
                    case GOOD_COUPONS_ORDER:
                    {
                        styleForm = parseStyleForm15(subObj);
                    }break;
                    //秒杀
                    case SEC_KILL:
                    {
                        styleForm = parseStyleForm16(subObj);
                    }break;
                    //晒单
                    case ONE_SHARE:
                    {
                        styleForm = parseStyleForm17(subObj);
                    }break;
                    //商品详情-耐Ta
                    case GOOD_COUPONS_EX:
                    {
                        styleForm = parseStyleForm18(subObj);
                    }break;
                    //试用中心type
                    case TYPE_BAR:
                    {
                        styleForm = parseStyleForm19(subObj);
                    }break;
                    //热门查看更多
                    case HOT_VIEWPAGE:
                    {
                        styleForm = parseStyleForm20(subObj);
                    }break;
                    default:
                    {
                        // An ID with no matching case leaves styleForm null. readCommonData then
                        // returns early, but the null is still added below, so Items can contain
                        // null entries that consumers must handle.
                        styleForm = null;
                    }break;
                }

                //读取公共数据
                readCommonData(subObj,styleForm);

                // Appending after readCommonData means each stored form already has its common
                // fields. The list position always matches the source array index, null entries
                // included.
                formEntity.Items.add(styleForm);
            }
        }

        return formEntity;
    }

    /**
     * 热门商品-按钮样式
     */
    private StyleForm1 parseStyleForm1(JsonObject obj)
    {
        // Every parseStyleFormN keeps this guard. On the parseFormEntity path the argument comes
        // from getAsJsonObject, which never returns null, so the guard does not fire there.
        if(obj==null)
        {
            return null;
        }

        StyleForm1 styleForm1 = new StyleForm1();

        // readCommonListData must run before the row loop. It creates the Rows list the loop
        // appends to, and calling it afterwards would replace any rows already added with an empty
        // list.
        readCommonListData(obj,styleForm1);

        // readArray returns null for a missing Rows key, a JSON null or a non-array value. All
        // three leave Rows as the empty list created above.
        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm1.HotEntity hotEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                // Rows go through getAsJsonObject without a try, so a non-object row throws out of
                // the whole parse. Missing fields inside a valid row only become "" or 0.
                subObj = jsonElement.getAsJsonObject();

                hotEntity = new StyleForm1.HotEntity();
                hotEntity.Title = readString(subObj,"Title");
                hotEntity.Href = readString(subObj,"Href");
                hotEntity.ImgUrl = readString(subObj,"ImgUrl");

                styleForm1.Rows.add(hotEntity);
            }
        }

        return styleForm1;
    }

    /**
     * 推荐商品-分页样式
     */
    private StyleForm2 parseStyleForm2(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // Rows use the shared StyleForm.GoodsEntity type, the same row type parseStyleForm3
        // builds. The two parsers read an identical set of fields and differ only in the form
        // class created.
        StyleForm2 styleForm2 = new StyleForm2();

        readCommonListData(obj,styleForm2);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm.GoodsEntity goodsEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                goodsEntity = new StyleForm.GoodsEntity();
                goodsEntity.Tag = readString(subObj,"Tag");
                goodsEntity.GoodsID = readString(subObj,"GoodsID");
                goodsEntity.Title = readString(subObj,"Title");
                // ResidualQuantity, Limit and ShopType are read as ints and become 0 when absent.
                // Price and returnMoney stay strings, so a numeric Price such as 19.9 arrives as
                // the text "19.9" through getAsString.
                goodsEntity.ResidualQuantity = readInt(subObj,"ResidualQuantity");
                goodsEntity.Limit = readInt(subObj,"Limit");
                goodsEntity.Price = readString(subObj,"Price");
                goodsEntity.DetailHref = readString(subObj,"DetailHref");
                goodsEntity.ImgUrl = readString(subObj,"ImgUrl");
                goodsEntity.ShopType = readInt(subObj,"ShopType");
                goodsEntity.returnMoney = readString(subObj,"returnMoney");
                styleForm2.Rows.add(goodsEntity);
            }
        }

        return styleForm2;
    }

    /**
     * 推荐商品-瀑布流
     */
    private StyleForm3 parseStyleForm3(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // The row loop matches parseStyleForm2 field for field. A change to the GoodsEntity keys
        // has to be made in both loops for the two styles to stay consistent.
        StyleForm3 styleForm3 = new StyleForm3();

        readCommonListData(obj,styleForm3);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm.GoodsEntity goodsEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                goodsEntity = new StyleForm.GoodsEntity();
                goodsEntity.Tag = readString(subObj,"Tag");
                goodsEntity.GoodsID = readString(subObj,"GoodsID");
                goodsEntity.Title = readString(subObj,"Title");
                goodsEntity.ResidualQuantity = readInt(subObj,"ResidualQuantity");
                goodsEntity.Limit = readInt(subObj,"Limit");
                goodsEntity.Price = readString(subObj,"Price");
                goodsEntity.DetailHref = readString(subObj,"DetailHref");
                goodsEntity.ImgUrl = readString(subObj,"ImgUrl");
                goodsEntity.ShopType = readInt(subObj,"ShopType");
                goodsEntity.returnMoney = readString(subObj,"returnMoney");
                styleForm3.Rows.add(goodsEntity);
            }
        }

        return styleForm3;
    }

    /**
     * 进入试用Banner
     */
    private StyleForm4 parseStyleForm4(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm4 styleForm4 = new StyleForm4();

        readCommonListData(obj,styleForm4);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm4.BannerEntity bannerEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                bannerEntity = new StyleForm4.BannerEntity();
                bannerEntity.AdvName = readString(subObj,"AdvName");
                bannerEntity.Href = readString(subObj,"Href");
                bannerEntity.ImgUrl = readString(subObj,"ImgUrl");
                styleForm4.Rows.add(bannerEntity);
            }
        }

        // Interval and ratio live on the form object, not on the rows, so they are read from obj.
        // Neither depends on Rows, so reading them after the loop changes nothing. A missing
        // Interval gives 0 and a missing ratio gives "".
        styleForm4.Interval = readInt(obj,"Interval");
        styleForm4.ratio = readString(obj,"ratio");

        return styleForm4;
    }

    /**
     * 提示
     */
    private StyleForm5 parseStyleForm5(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // This form has no rows. readCommonListData is not called, so RowCol, RecordCount and Rows
        // are not set here. Only NextHref and MoreHref are written directly below.
        StyleForm5 styleForm5 = new StyleForm5();

        styleForm5.InnerHtml = readString(obj,"InnerHtml");
        styleForm5.State = readInt(obj,"State");
        styleForm5.NextHref = readString(obj,"NextHref");
        styleForm5.MoreHref = readString(obj,"MoreHref");

        return styleForm5;
    }

    /**
     * 标题
     */
    private StyleForm6 parseStyleForm6(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm6 styleForm6 = new StyleForm6();

        styleForm6.Title = readString(obj,"Title");
        styleForm6.RightTitle = readString(obj,"RightTitle");
        // bCenter is kept as an int. A JSON true is not numeric, so the conversion fails inside
        // readInt and the field becomes 0. Only numeric values such as 1 survive.
        styleForm6.bCenter = readInt(obj,"bCenter");
        styleForm6.NextHref = readString(obj,"NextHref");
        styleForm6.MoreHref = readString(obj,"MoreHref");

        return styleForm6;
    }

    /**
     * 订单状态
     */
    private StyleForm7 parseStyleForm7(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm7 styleForm7 = new StyleForm7();

        readCommonListData(obj,styleForm7);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm7.OrderBarEntity orderBarEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                orderBarEntity = new StyleForm7.OrderBarEntity();
                orderBarEntity.Title = readString(subObj,"Title");

                // Each row may carry its own RowsOrder array. RowsOrder is only allocated when
                // that array exists, so a row without one keeps the OrderBarEntity default instead
                // of getting an empty list.
                JsonArray jsonArrayOrder = readArray(subObj,"RowsOrder");
                if(jsonArrayOrder!=null)
                {
                    orderBarEntity.RowsOrder = new ArrayList<StyleForm7.OrderEntity>();
                    StyleForm7.OrderEntity orderEntity;
                    JsonObject subObjOrder;

                    for(JsonElement jsonElementOrder:jsonArrayOrder)
                    {
                        subObjOrder = jsonElementOrder.getAsJsonObject();
                        orderEntity = new StyleForm7.OrderEntity();
                        orderEntity.OrderUrl = readString(subObjOrder,"OrderUrl");
                        orderEntity.OrderID = readInt(subObjOrder,"OrderID");
                        // IsSelection goes through readBoolean. A JSON true or the string "true"
                        // gives true, while a numeric 1 gives false, because Gson parses its text
                        // "1" as a boolean string. A missing value gives false.
                        orderEntity.IsSelection = readBoolean(subObjOrder,"IsSelection");
                        orderBarEntity.RowsOrder.add(orderEntity);
                    }
                }

                styleForm7.Rows.add(orderBarEntity);
            }
        }

        return styleForm7;
    }

    /**
     * 结果展示(中奖；未中奖；放弃)
     */
    private StyleForm8 parseStyleForm8(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // This is a flat form with no rows. TrialProcessAction and TrialProcessID default to 0, so
        // a consumer cannot tell a missing value from an explicit 0.
        StyleForm8 styleForm8 = new StyleForm8();

        styleForm8.TrialProcessAction = readInt(obj,"TrialProcessAction");
        styleForm8.TrialProcessID = readInt(obj,"TrialProcessID");
        styleForm8.Title = readString(obj,"Title");
        styleForm8.SubTitle = readString(obj,"SubTitle");
        styleForm8.Hint = readString(obj,"Hint");

        styleForm8.NextHref = readString(obj,"NextHref");
        styleForm8.MoreHref = readString(obj,"MoreHref");

        return styleForm8;
    }

    /**
     * 试用流程详情(晒单，体验报告，商品链接)
     */
    private StyleForm9 parseStyleForm9(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm9 styleForm9 = new StyleForm9();

        readCommonListData(obj,styleForm9);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm9.ProcessEntity processEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                processEntity = new StyleForm9.ProcessEntity();
                // GoodsID is an int here, unlike the string GoodsID in GoodsEntity. A value such
                // as "A12" fails conversion and becomes 0.
                processEntity.GoodsID = readInt(subObj,"GoodsID");
                processEntity.TrialID = readInt(subObj,"TrialID");
                processEntity.Title = readString(subObj,"Title");
                // ImgUrls is always allocated, so consumers get an empty list rather than null
                // when the JSON has no ImgUrls array.
                processEntity.ImgUrls = new ArrayList<String>();
                JsonArray jsonArraySub = readArray(subObj,"ImgUrls");
                if(jsonArraySub!=null)
                {
                    for(JsonElement jsonElementSub:jsonArraySub)
                    {
                        // Elements are converted outside the readX guards. An element that cannot
                        // be read as a string, such as an object or a JSON null, throws out of the
                        // whole parse instead of becoming "".
                        processEntity.ImgUrls.add(jsonElementSub.getAsString());
                    }
                }

                processEntity.Price = readString(subObj,"Price");
                processEntity.TrialProcessID = readInt(subObj,"TrialProcessID");
                processEntity.AlertTitle = readString(subObj,"AlertTitle");
                processEntity.Countdown = readString(subObj,"Countdown");
                processEntity.GiveUpHref = readString(subObj,"GiveUpHref");
                processEntity.AllegeNum = readInt(subObj,"AllegeNum");
                processEntity.ShopType = readInt(subObj,"ShopType");

                styleForm9.Rows.add(processEntity);
            }
        }

        return styleForm9;
    }

    /**
     * 消息列表
     */
    private StyleForm10 parseStyleForm10(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm10 styleForm10 = new StyleForm10();

        // Rows keep IsRead as an int flag that reads 0 when absent. NotificationID and AddTime
        // stay strings exactly as sent.
        readCommonListData(obj,styleForm10);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm10.MsgEntity msgEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                msgEntity = new StyleForm10.MsgEntity();
                msgEntity.Tag = readString(subObj,"Tag");
                msgEntity.NotificationID = readString(subObj,"NotificationID");
                msgEntity.NotificationTitle = readString(subObj,"NotificationTitle");
                msgEntity.NotificationContent = readString(subObj,"NotificationContent");
                msgEntity.ImgUrl = readString(subObj,"ImgUrl");
                msgEntity.AddTime = readString(subObj,"AddTime");
                msgEntity.IsRead = readInt(subObj,"IsRead");
                msgEntity.DetailHref = readString(subObj,"DetailHref");
                styleForm10.Rows.add(msgEntity);
            }
        }

        return styleForm10;
    }

    /**
     * Notice form for the NOTICE case. The link key read from each row is exactly "Herf". Keys are
     * matched case- and spelling-sensitively, so a row that sends "Href" instead leaves the field
     * as "".
     */
    private StyleForm11 parseStyleForm11(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm11 noticeForm = new StyleForm11();

        readCommonListData(obj,noticeForm);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm11.NoticeEntity msgEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                msgEntity = new StyleForm11.NoticeEntity();
                msgEntity.Tag = readString(subObj,"Tag");
                msgEntity.Content = readString(subObj,"Content");
                msgEntity.Herf = readString(subObj,"Herf");
                msgEntity.Title = readString(subObj,"Title");
                msgEntity.Time = readString(subObj,"Time");
                noticeForm.Rows.add(msgEntity);
            }
        }

        return noticeForm;
    }

    /**
     * New-user form. Each row keeps Tag, Img and Url strings, each defaulting to "" when the key
     * is missing.
     */
    private StyleForm12 parseStyleForm12(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm12 newPeopleForm = new StyleForm12();

        readCommonListData(obj,newPeopleForm);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm12.NewPeopleEntity msgEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                msgEntity = new StyleForm12.NewPeopleEntity();
                msgEntity.Tag = readString(subObj,"Tag");
                msgEntity.Img = readString(subObj,"Img");
                msgEntity.Url = readString(subObj,"Url");
                newPeopleForm.Rows.add(msgEntity);
            }
        }

        return newPeopleForm;
    }

    /**
     * 高佣金
     */
    private StyleForm13 parseStyleForm13(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // Commission rows read Title and sTitle as two separate keys. A row missing either one
        // gets "" for that field only.
        StyleForm13 styleForm13 = new StyleForm13();

        readCommonListData(obj,styleForm13);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm13.CommissionEntity commissionEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                commissionEntity = new StyleForm13.CommissionEntity();
                commissionEntity.Tag = readString(subObj,"Tag");
                commissionEntity.Title = readString(subObj,"Title");
                commissionEntity.sTitle = readString(subObj,"sTitle");
                commissionEntity.ImgUrl = readString(subObj,"ImgUrl");
                commissionEntity.Href = readString(subObj,"Href");
                styleForm13.Rows.add(commissionEntity);
            }
        }

        return styleForm13;
    }

    /**
     * 耐Ta
     */
    private StyleForm14 parseStyleForm14(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        // Rows are built by readCoupousEntity, the same reader used for parseStyleForm18,
        // parseStyleForm20 and the goodstyle field of parseStyleForm17, so coupon rows carry the
        // same fields in all four places.
        StyleForm14 styleForm14 = new StyleForm14();

        readCommonListData(obj,styleForm14);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm.CoupousEntity coupousEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();
                coupousEntity = readCoupousEntity(subObj);
                styleForm14.Rows.add(coupousEntity);
            }
        }

        return styleForm14;
    }

    /**
     * 耐Ta-订单
     */
    private StyleForm15 parseStyleForm15(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm15 styleForm15 = new StyleForm15();

        readCommonListData(obj,styleForm15);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm15.CoupousOrderEntity coupousOrderEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                coupousOrderEntity = new StyleForm15.CoupousOrderEntity();
                coupousOrderEntity.Tag = readString(subObj,"Tag");
                // CoupousOrderEntity repeats some coupon keys (Tag, shop_type, goods_id,
                // goods_name, goods_thumbnail_url, isjdsale) but is filled by hand here, not
                // through readCoupousEntity. A new shared key must be added in both places.
                coupousOrderEntity.shop_type = readInt(subObj,"shop_type");
                coupousOrderEntity.goods_id = readString(subObj,"goods_id");
                coupousOrderEntity.goods_name = readString(subObj,"goods_name");

                coupousOrderEntity.goods_thumbnail_url = readString(subObj,"goods_thumbnail_url");
                coupousOrderEntity.order_amount = readInt(subObj,"order_amount");
                coupousOrderEntity.order_group_success_time = readString(subObj,"order_group_success_time");
                coupousOrderEntity.order_sn = readString(subObj,"order_sn");
                coupousOrderEntity.bottom_hint_content = readString(subObj,"bottom_hint_content");
                coupousOrderEntity.order_status = readInt(subObj,"order_status");
                coupousOrderEntity.commission_amount = readInt(subObj,"commission_amount");
                // isjdsale is read as an int and turned into text before BaseNdData.parseBoolean
                // sees it. A value of 1 becomes "1", and a missing or non-numeric value becomes
                // "0".
                coupousOrderEntity.isjdsale = BaseNdData.parseBoolean(""+readInt(subObj,"isjdsale"));

                styleForm15.Rows.add(coupousOrderEntity);
            }
        }

        return styleForm15;
    }

    /**
     * 秒杀
     */
    private StyleForm16 parseStyleForm16(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm16 styleForm16 = new StyleForm16();

        readCommonListData(obj,styleForm16);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm16.SecKillEntity killEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                killEntity = new StyleForm16.SecKillEntity();
                killEntity.Tag = readString(subObj,"Tag");
                killEntity.start_time = readString(subObj,"start_time");
                killEntity.end_time = readString(subObj,"end_time");
                killEntity.cur_time = readString(subObj,"cur_time");
                killEntity.is_selected = BaseNdData.parseBoolean(""+readInt(subObj,"is_selected"));
                killEntity.href = readString(subObj,"href");

                styleForm16.Rows.add(killEntity);
            }
        }

        // is_more belongs to the form, not a row, so it is read from obj with the same int-to-text
        // conversion. A JSON true fails readInt and is passed on as "0".
        styleForm16.is_more = BaseNdData.parseBoolean(""+readInt(obj,"is_more"));

        return styleForm16;
    }

    /**
     * 晒单
     */
    private StyleForm17 parseStyleForm17(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm17 styleForm17 = new StyleForm17();

        readCommonListData(obj,styleForm17);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm17.OneShareEntity oneShareEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                oneShareEntity = new StyleForm17.OneShareEntity();
                oneShareEntity.Tag = readString(subObj,"Tag");
                oneShareEntity.id = readInt(subObj,"id");
                oneShareEntity.oneShareName = readString(subObj,"oneShareName");
                oneShareEntity.samllImg = readString(subObj,"samllImg");
                oneShareEntity.shareDes = readString(subObj,"shareDes");
                // imgs is always allocated and stays empty when there is no imgs array. Each
                // image's width and height default to 0 when absent.
                oneShareEntity.imgs = new ArrayList<StyleForm17.ImageEntity>();

                JsonArray jsonArraySub = readArray(subObj,"imgs");
                if(jsonArraySub!=null)
                {
                    StyleForm17.ImageEntity imageEntity;
                    JsonObject subObjSub;

                    for(JsonElement jsonElementSub:jsonArraySub)
                    {
                        subObjSub = jsonElementSub.getAsJsonObject();

                        imageEntity = new StyleForm17.ImageEntity();
                        imageEntity.url = readString(subObjSub,"url");
                        imageEntity.width = readInt(subObjSub,"width");
                        imageEntity.height = readInt(subObjSub,"height");

                        oneShareEntity.imgs.add(imageEntity);
                    }
                }

                oneShareEntity.comment = readString(subObj,"comment");
                oneShareEntity.shareNum = readInt(subObj,"shareNum");
                oneShareEntity.goodsHerf = readString(subObj,"goodsHerf");
                oneShareEntity.createTime = readString(subObj,"createTime");
                // readObject returns null when goodstyle is missing or not an object.
                // readCoupousEntity still builds an entity from that null, because every readX
                // call catches the resulting NullPointerException. So goodstyle is never null, but
                // it may hold only "" strings and 0 ints.
                oneShareEntity.goodstyle = readCoupousEntity(readObject(subObj,"goodstyle"));
                styleForm17.Rows.add(oneShareEntity);
            }
        }

        return styleForm17;
    }

    /**
     * 商品详情-耐Ta
     */
    private StyleForm18 parseStyleForm18(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm18 styleForm18 = new StyleForm18();

        // Same row handling as parseStyleForm14; only the form class created differs.
        readCommonListData(obj,styleForm18);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm.CoupousEntity coupousEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();
                coupousEntity = readCoupousEntity(subObj);
                styleForm18.Rows.add(coupousEntity);
            }
        }

        return styleForm18;
    }

    /**
     * 试用中心type
     */
    private StyleForm19 parseStyleForm19(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm19 styleForm19 = new StyleForm19();

        readCommonListData(obj,styleForm19);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm19.TypeBarEntity typeBarEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();

                typeBarEntity = new StyleForm19.TypeBarEntity();
                typeBarEntity.Tag = readString(subObj,"Tag");
                typeBarEntity.img = readString(subObj,"img");
                typeBarEntity.title = readString(subObj,"title");
                typeBarEntity.herf = readString(subObj,"herf");
                // These rows read the lowercase keys img, title, herf and type, unlike the
                // capitalised keys of most other rows. JsonObject lookups are case-sensitive, so
                // "Title" would not fill title.
                typeBarEntity.type = readInt(subObj,"type");

                styleForm19.Rows.add(typeBarEntity);
            }
        }

        return styleForm19;
    }

    /**
     * 热门查看更多
     */
    private StyleForm20 parseStyleForm20(JsonObject obj)
    {
        if(obj==null)
        {
            return null;
        }

        StyleForm20 styleForm20 = new StyleForm20();

        // Same coupon row reader as styles 14 and 18. Each array element becomes one
        // CoupousEntity, in order.
        readCommonListData(obj,styleForm20);

        JsonArray jsonArray = readArray(obj,"Rows");
        if(jsonArray!=null)
        {
            StyleForm.CoupousEntity coupousEntity;
            JsonObject subObj;

            for(JsonElement jsonElement:jsonArray)
            {
                subObj = jsonElement.getAsJsonObject();
                coupousEntity = readCoupousEntity(subObj);
                styleForm20.Rows.add(coupousEntity);
            }
        }

        return styleForm20;
    }

    /**
     * Builds one coupon entity from a flat object and has no null guard of its own. With obj null,
     * every readX call fails inside its try and returns its default, which gives an entity of
     * empty strings and zeros rather than null. Prices, quantities and discounts are ints; times,
     * rates and links stay strings as sent.
     */
    private StyleForm.CoupousEntity readCoupousEntity(JsonObject obj)
    {
        StyleForm.CoupousEntity coupousEntity = new StyleForm.CoupousEntity();

        coupousEntity.Tag = readString(obj,"Tag");
        coupousEntity.shop_type = readInt(obj,"shop_type");
        coupousEntity.goods_id = readString(obj,"goods_id");
        coupousEntity.goods_name = readString(obj,"goods_name");
        coupousEntity.goods_thumbnail_url = readString(obj,"goods_thumbnail_url");
        coupousEntity.goods_image_url = readString(obj,"goods_image_url");
        coupousEntity.sold_quantity = readInt(obj,"sold_quantity");
        coupousEntity.min_group_price = readInt(obj,"min_group_price");
        coupousEntity.min_normal_price = readInt(obj,"min_normal_price");
        coupousEntity.mall_name = readString(obj,"mall_name");
        // has_coupon and isjdsale go through readInt and then string concatenation, so
        // BaseNdData.parseBoolean receives decimal text such as "1" or "0". A JSON boolean true
        // fails readInt and arrives as "0".
        coupousEntity.has_coupon = BaseNdData.parseBoolean(""+readInt(obj,"has_coupon"));
        coupousEntity.coupon_min_order_amount = readInt(obj,"coupon_min_order_amount");
        coupousEntity.coupon_discount = readInt(obj,"coupon_discount");
        coupousEntity.coupon_total_quantity = readInt(obj,"coupon_total_quantity");
        coupousEntity.coupon_remain_quantity = readInt(obj,"coupon_remain_quantity");
        coupousEntity.coupon_start_time = readString(obj,"coupon_start_time");
        coupousEntity.coupon_end_time = readString(obj,"coupon_end_time");
        coupousEntity.client_rate = readString(obj,"client_rate");
        coupousEntity.alliance_client_rate = readString(obj,"alliance_client_rate");
        coupousEntity.coupon_link = readString(obj,"coupon_link");
        coupousEntity.isjdsale = BaseNdData.parseBoolean(""+readInt(obj,"isjdsale"));

        return coupousEntity;
    }

    /**
     * Fills the paging fields shared by list forms and always replaces Rows with a new empty list.
     * The parsers that call it have already checked obj and created the form, so the early return
     * does not fire from them.
     */
    private void readCommonListData(JsonObject obj,StyleForm styleFormList)
    {
        if(obj==null || styleFormList==null)
        {
            return;
        }
        styleFormList.RowCol = readInt(obj,"RowCol");
        styleFormList.RecordCount = readInt(obj,"RecordCount");
        styleFormList.NextHref = readString(obj,"NextHref");
        styleFormList.MoreHref = readString(obj,"MoreHref");

        styleFormList.Rows = new ArrayList<>();
    }

    /**
     * Writes the identity fields every form shares. ID is read as a string even though
     * parseFormEntity dispatches on its int value, so a numeric ID of 7 is stored as "7". Because
     * it runs after the style parser, it skips the null results from the default case.
     */
    private void readCommonData(JsonObject obj,StyleForm styleForm)
    {
        if(obj==null || styleForm==null)
        {
            return;
        }
        styleForm.ID = readString(obj,"ID");
        styleForm.Name = readString(obj,"Name");
        styleForm.GroupIndex = readString(obj,"GroupIndex");
    }

    /**
     * Returns the element's text, or "" when obj is null, the key is absent, the value is JSON
     * null, or getAsString rejects the value, as it does for an object. Any exception is
     * swallowed, so this never throws.
     */
    public String readString(JsonObject obj,String key) {
        try {
            JsonElement jsonElement = obj.get(key);
            // The comparison uses toString, so only a literal JSON null matches. A JSON string
            // "null" serializes with its quotes, fails the match, and is returned as the text
            // null.
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Same pattern for 64-bit values. The result is 0 for an absent key, JSON null, a null obj, or
     * text that is not a number such as "abc". A numeric string like "42" is parsed to 42.
     */
    public long readLong(JsonObject obj,String key) {
        try {
            JsonElement jsonElement = obj.get(key);
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsLong();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The default 0 cannot be told apart from a real 0 in the JSON. A boolean or a non-numeric
     * string also gives 0, because the conversion exception is swallowed.
     */
    public int readInt(JsonObject obj,String key) {
        try {
            JsonElement jsonElement = obj.get(key);
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsInt();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns false for an absent key, JSON null or an object value. Other primitives are parsed
     * from their text with Boolean.parseBoolean, so "TRUE" in any letter case gives true and
     * anything else gives false.
     */
    public boolean readBoolean(JsonObject obj,String key) {
        try {
            JsonElement jsonElement = obj.get(key);
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsBoolean();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns null, never an empty array, when the key is missing, the value is JSON null, or the
     * value is not an array. getAsJsonArray throws IllegalStateException for other types, and the
     * catch turns that into null. Callers must test for null before iterating.
     */
    public JsonArray readArray(JsonObject obj,String key){
        try {
            JsonElement jsonElement = obj.get(key);
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsJsonArray();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Follows the same rule for objects: null for a missing key, JSON null or any non-object.
     * parseStyleForm17 passes that null straight to readCoupousEntity.
     */
    public JsonObject readObject(JsonObject obj,String key){
        try {
            JsonElement jsonElement = obj.get(key);
            if (jsonElement != null && !"null".equals(jsonElement.toString())) {
                return jsonElement.getAsJsonObject();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
