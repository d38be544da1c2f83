package com.cyrobex.qcproduction.modal

// Body and result types that only ApiService names; no screen of this app sends or reads them.

class AppVersionResponse

class CoilData

class MasterWeightmentRegister

class POCustomItemList

class RMWeighmentRegister

class SendDeliveryBoxes

class UpdateSuggestion
