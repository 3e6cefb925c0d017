/*
 * Manual driver that builds a sample delivered message and asks AdvSms for a matching ad. On a
 * match it hands the ad and the message to a new AdvSmsDealThread.
 */
package mivovan.ict.dx.adv.zhyy;

public class TestAdv {

	public static void main(String[] args) {
		DeliverBean deliverBean=new DeliverBean();
		deliverBean.setUserNumber("13900000001");
		deliverBean.setSpNumber("106300000000");
		deliverBean.setMessageContent("123#1");
		deliverBean.setMessageCoding(15);
		deliverBean.setMessageLength(4);
		deliverBean.setLinkId1(100);
		deliverBean.setLinkId2(200);
		
		// A null result means no ad matched, and then no thread is started.
		AdvListBean advListBean= new AdvSms().matchingSmsAdv(deliverBean);
		if(advListBean!=null){
			AdvSmsDealThread advSmsDealThread=new AdvSmsDealThread();
			advSmsDealThread.setAdvListBean(advListBean);
			advSmsDealThread.setDeliverBean(deliverBean);
			advSmsDealThread.start();
		}
	}

}
