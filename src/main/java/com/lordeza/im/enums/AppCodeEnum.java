package com.lordeza.im.enums;

public enum AppCodeEnum {
    EHOS_DOCTOR,//医生端
    EHOS_PATIENT,//患者端
    EHOS_ORG,//一体机端
    EHOS_MANAGE//管理端
}
