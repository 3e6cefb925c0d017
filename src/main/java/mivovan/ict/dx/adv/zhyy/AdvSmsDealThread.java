/*
 * Runs the handling of one incoming message for one matched ad on its own thread. Both beans must
 * be set before start(). run() then picks one of four AdvSms methods by the ad's vote_num.
 */
package mivovan.ict.dx.adv.zhyy;

/**
 * 
 * 类说明 :广告信息处理线程
 *
 */
public class AdvSmsDealThread extends Thread{
	
	private AdvListBean advListBean=null;
	private DeliverBean deliverBean=null;
	
	
	public AdvListBean getAdvListBean() {
		return advListBean;
	}

	public void setAdvListBean(AdvListBean advListBean) {
		this.advListBean = advListBean;
	}

	public DeliverBean getDeliverBean() {
		return deliverBean;
	}

	public void setDeliverBean(DeliverBean deliverBean) {
		this.deliverBean = deliverBean;
	}

	/**
	 * If advListBean was never set, the first getVote_num call throws NullPointerException inside
	 * the thread. Each branch uses a fresh AdvSms, so no handler state is shared between runs.
	 */
	@Override
	public void run(){
		if(advListBean.getVote_num()==AdvConstants.VOTE_NUM_1){//单选
			new AdvSms().advSmsDeal_1(advListBean,deliverBean);
		}else if(advListBean.getVote_num()==AdvConstants.VOTE_NUM_2){//多选
			new AdvSms().advSmsDeal_2(advListBean,deliverBean);
		}else if(advListBean.getVote_num()==AdvConstants.VOTE_NUM_0){//无限多选
			new AdvSms().advSmsDeal_0(advListBean,deliverBean);
		}else{//固定选项
			new AdvSms().advSmsDeal(advListBean,deliverBean);
		}
	}
}
