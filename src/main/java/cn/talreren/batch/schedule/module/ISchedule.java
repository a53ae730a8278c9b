package cn.talreren.batch.schedule.module;

// 调度相关bean的标记接口
public interface ISchedule {
}
